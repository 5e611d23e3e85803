/*
 * Static formatting helpers: one turns milliseconds into minutes and seconds, the other turns a
 * byte count into megabytes with one decimal.
 */
package com.allaria.doss2014.bang.myutils;

/**
 * 数字转换类
 */
public class ConvertNum {

	/**
	 * 将毫秒，转换为分钟：秒的形式
	 */
	public static synchronized String milliToSecs(long milliSecs) {
		if (milliSecs <= 0) {
			return "00:00";
		}
		StringBuffer sb = new StringBuffer();
		// 计算分
		long minute = (milliSecs / 60000);// 分钟
		// Minutes are not wrapped into hours: 3725000 ms gives minute 62 and remainder 5000, shown
		// as "62:05".
		sb.append(minute < 10 ? "0" + minute : minute).append(":");
		// 计算秒
		long millisecond = milliSecs % 60000;
		long second = millisecond / 1000;

		sb.append(second < 10 ? "0" + second : second);
		return sb.toString();
	}

	/**
	 * 将byte值转换为MB显示（保留一位小数）
	 */
	public static synchronized String longToSize(long size) {
		if (size <= 0) {
			return "0 KB";
		}

		// 以 0.1MB 为单位
		long tenths = size / 100000;

		StringBuffer sb = new StringBuffer();

		// 2560000 bytes gives 25 tenths and is shown as "2.5MB"; any size from 1 to 99999 shows
		// "0.0MB".
		sb.append(tenths / 10).append(".");

		sb.append(tenths % 10).append("MB");

		return sb.toString();

	}

}
