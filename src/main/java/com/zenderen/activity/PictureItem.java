/*
 * Data holder for one picture entry: id, name, description, creation time and its tag, the count
 * of valid pictures, and the list of picture names. toMap copies five of these fields into a map
 * keyed by the field names, leaving out the picture list and createTimeTag.
 */
package com.zenderen.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 对象封装 */
public class PictureItem {
	private String id;
	private String pictName;
	private String createTime;
	private String createTimeTag;
	private String pictDesc;
	private int realPictureNum;// 有效图片数量
	private ArrayList<String> pictures;

	public PictureItem() {
		// The field is always null at this point, so every new item starts with an empty, non-null
		// list; setPictures can later replace it with any list or null.
		if (null == pictures) {
			pictures = new ArrayList<String>();
		}
	}

	public String getCreateTimeTag() {
		return createTimeTag;
	}

	public void setCreateTimeTag(String createTimeTag) {
		this.createTimeTag = createTimeTag;
	}

	public int getRealPictureNum() {
		return realPictureNum;
	}

	public void setRealPictureNum(int realPictureNum) {
		this.realPictureNum = realPictureNum;
	}

	public ArrayList<String> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPictName() {
		return pictName;
	}

	public void setPictName(String pictName) {
		this.pictName = pictName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getPictDesc() {
		return pictDesc;
	}

	public void setPictDesc(String pictDesc) {
		this.pictDesc = pictDesc;
	}

	/**
	 * All values come from this object's own fields, and realPictureNum is boxed as an Integer.
	 */
	public Map<String, Object> toMap(PictureItem list) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("realPictureNum", realPictureNum);
		item.put("id", id);
		item.put("pictDesc", pictDesc);
		item.put("pictName", pictName);
		item.put("createTime", createTime);
		return item;
	}
}
