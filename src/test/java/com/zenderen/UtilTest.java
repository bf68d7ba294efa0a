package com.zenderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.zenderen.util.CommonUtil;
import com.zenderen.util.Const;
import com.zenderen.util.MessageUtil;
import com.zenderen.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static String ago(long millis) {
		return StringUtils.computeDateDesc(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis)));
	}

	@Test
	public void computeDateDescSaysHowLongAgoThenGivesTheDate() {
		assertEquals("刚刚", ago(10000));
		assertEquals("5分钟前", ago(5 * 60000 + 2000));
		assertEquals("3小时前", ago(3 * 3600000 + 2000));
		assertEquals("2天前", ago(2 * 86400000L + 2000));
		long month = 30 * 86400000L;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - month)), ago(month));
		assertEquals("", StringUtils.computeDateDesc(""));
		assertEquals("", StringUtils.computeDateDesc("昨天"));
	}

	@Test
	public void computeSampleSizeKeepsThePictureAtLeastTheAskedSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1000;
		options.outHeight = 800;
		assertEquals(4, CommonUtil.computeSampleSize(options, -1, 250, 200));
		assertEquals(2, CommonUtil.computeSampleSize(options, -1, 300, 100));
		assertEquals(1, CommonUtil.computeSampleSize(options, -1, 1000, 801));
	}

	@Test
	public void removeOldestFilesDeletesTheOldestOnceTheCacheIsTooLarge() throws Exception {
		File folder = new File(Const.APP_TMP_DIR);
		folder.mkdirs();
		File older = new File(folder, "older.jpg");
		File newer = new File(folder, "newer.jpg");
		for (File file : new File[] { older, newer }) {
			RandomAccessFile sparse = new RandomAccessFile(file, "rw");
			sparse.setLength(15L * 1024 * 1024);
			sparse.close();
		}
		older.setLastModified(System.currentTimeMillis() - 60000);
		MessageUtil.removeOldestFiles();
		assertFalse(older.exists());
		assertTrue(newer.exists());
		MessageUtil.removeOldestFiles();
		assertTrue(newer.delete());
	}
}
