package com.ralbevia.wxpic;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture folder: its name, first picture as thumbnail, and its pictures.
 */
public class AlbumBean {
	/**
	 * AlbumHelper keeps this equal to sets.size().
	 */
	public int count;
	public String folderName;
	public String thumbnail;
	public List<AlbumItem> sets = new ArrayList<AlbumItem>();
}
