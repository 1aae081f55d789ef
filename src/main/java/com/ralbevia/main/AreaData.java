package com.ralbevia.main;

/**
 * A small set of Chinese provinces, their cities and counties for AreaDialog.
 */
public class AreaData {

	public static String[] PROVINCES = { "北京市", "上海市", "广东省", "浙江省", "江苏省" };

	public static String[][] CITIES = {
			{ "北京市" },
			{ "上海市" },
			{ "广州市", "深圳市", "珠海市" },
			{ "杭州市", "宁波市", "温州市" },
			{ "南京市", "苏州市", "无锡市" } };

	public static String[][][] COUNTIES = {
			{ { "东城区", "西城区", "朝阳区", "海淀区" } },
			{ { "黄浦区", "徐汇区", "静安区", "浦东新区" } },
			{ { "越秀区", "天河区", "海珠区" }, { "福田区", "罗湖区", "南山区" }, { "香洲区", "斗门区", "金湾区" } },
			{ { "上城区", "西湖区", "萧山区" }, { "海曙区", "江北区", "鄞州区" }, { "鹿城区", "龙湾区", "瓯海区" } },
			{ { "玄武区", "秦淮区", "鼓楼区" }, { "姑苏区", "吴中区", "昆山市" }, { "梁溪区", "锡山区", "江阴市" } } };
}
