package com.zenderen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenderen.activity.MainFrameActivity;
import com.zenderen.activity.PictureItem;
import com.zenderen.activity.SinglePageActivity;
import com.zenderen.activity.WelcomeActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part of a run: starts the server stand-in on stubs/data (or -Dzenderen.data=DIR), launches
 * the splash, follows it into the main screen, prints the tabs, opens the first tab's page and prints its
 * rows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		AppHost.start(new File(System.getProperty("zenderen.data", AppHost.DATA.getPath())));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("splash finished: " + welcome.isFinishing() + ", opens " + next.getComponent().getShortClassName());

		MainFrameActivity main = Robolectric.buildActivity(MainFrameActivity.class, next).setup().get();
		final TabHost tabHost = (TabHost) main.findViewById(R.id.tabContainer);
		final ShadowTabHost tabs = shadowOf(tabHost);
		AppHost.waitFor(() -> tabs.getSpecByTag("tab0") != null);
		for (int i = 0; tabs.getSpecByTag("tab" + i) != null; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag("tab" + i));
			TextView name = (TextView) spec.getIndicatorAsView().findViewById(R.id.tabName);
			System.out.println("tab " + i + ": " + name.getText() + " (typeId " + spec.getContentAsIntent().getStringExtra("typeId") + ")");
		}

		Intent first = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
		SinglePageActivity page = Robolectric.buildActivity(SinglePageActivity.class, first).setup().get();
		final ListView list = page.getListView();
		AppHost.waitFor(() -> list.getAdapter().getCount() > 2);
		System.out.println("page of typeId " + first.getStringExtra("typeId") + ", scrolled to the end:");
		final TextView footer = (TextView) page.findViewById(R.id.pulldown_footer_text);
		for (int i = 0;; i++) {
			final int shown = i;
			// Past the last row, scrolls on until the page appends rows or says there are no more.
			AppHost.waitFor(() -> {
				if (shown < AppHost.rows(list) || "没有更多了".equals(footer.getText().toString())) {
					return true;
				}
				AppHost.drag(list, list.getHeight() * 3 / 4, list.getHeight() / 4);
				return false;
			});
			if (shown == AppHost.rows(list)) {
				break;
			}
			final PictureItem item = (PictureItem) list.getAdapter().getItem(i + list.getHeaderViewsCount());
			long end = System.currentTimeMillis() + 3000;
			while (drawn(list, item) < item.getRealPictureNum() && System.currentTimeMillis() < end) {
				if (drawn(list, item) < 0) {
					AppHost.drag(list, list.getHeight() * 3 / 4, list.getHeight() / 4);
				}
				shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
			if (drawn(list, item) < 0) {
				continue;
			}
			View row = (View) list.findViewWithTag(item.getId()).getParent();
			System.out.println("row " + text(row, R.id.pictId) + " | " + text(row, R.id.createTimeTag) + " | "
					+ text(row, R.id.publicDateSimple) + " | " + text(row, R.id.pictDesc) + " | pictures "
					+ item.getRealPictureNum() + ", thumbnails drawn " + drawn(list, item));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Thumbnails of the item's row that show a picture; -1 while the row is not on screen. */
	private static int drawn(ListView list, PictureItem item) {
		View container = list.findViewWithTag(item.getId());
		if (container == null) {
			return -1;
		}
		int drawn = 0;
		for (int id : new int[] { R.id.pictItem1, R.id.pictItem2, R.id.pictItem3, R.id.pictItem4, R.id.pictItem5,
				R.id.pictItem6, R.id.pictItem7, R.id.pictItem8, R.id.pictItem9 }) {
			if (((ImageView) container.findViewById(id)).getDrawable() != null) {
				drawn++;
			}
		}
		return drawn;
	}
}
