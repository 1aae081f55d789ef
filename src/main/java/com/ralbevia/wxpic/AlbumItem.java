package com.ralbevia.wxpic;

/**
 * One picture of an album: its file path.
 */
public class AlbumItem {
	public String path;

	/**
	 * AlbumHelper only builds these from non-null paths.
	 */
	public AlbumItem(String path) {
		this.path = path;
	}
}
