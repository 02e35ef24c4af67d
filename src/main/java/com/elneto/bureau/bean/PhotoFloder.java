/*
 * Holds a named group of local photos and whether it is the selected one. The photo list starts
 * empty and callers fill it through getPhotoList.
 */
package com.elneto.bureau.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of local photos.
 */
public class PhotoFloder {

	private String name;
	private boolean selected;
	private List<ImageInfo> photoList = new ArrayList<ImageInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public List<ImageInfo> getPhotoList() {
		return photoList;
	}
}
