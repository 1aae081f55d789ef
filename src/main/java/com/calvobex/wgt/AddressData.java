package com.calvobex.wgt;

/**
 * A small set of Chinese provinces and their cities, with the server's city ids.
 */
public class AddressData {

	public static String[] PROVINCES = { "北京市", "上海市", "广东省", "浙江省", "江苏省" };

	public static String[][] CITIES = {
			{ "北京市" },
			{ "上海市" },
			{ "广州市", "深圳市", "珠海市" },
			{ "杭州市", "宁波市", "温州市" },
			{ "南京市", "苏州市", "无锡市" } };

	/**
	 * C_ID[i][j] is the id of CITIES[i][j], and its province is PROVINCES[i]. Keep the three
	 * arrays aligned.
	 */
	public static int[][] C_ID = { { 3 }, { 4 }, { 2, 1, 5 }, { 6, 7, 8 }, { 9, 10, 11 } };
}
