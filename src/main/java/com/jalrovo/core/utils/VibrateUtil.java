package com.jalrovo.core.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {

	/**
	 * @param milliseconds 毫秒为单位
	 */
	public static void vibrate(Context context, long milliseconds) {
		// The caller needs the VIBRATE permission. Without it, the system throws
		// SecurityException.
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * @param pattern 数组参数 表示设置震动的模式，数组中数字的含义依次是 [静止时长，震动时长，静止时长，震动时长。。。]时长的单位是毫秒
	 * @param repeat 从 pattern 中该下标开始重复，-1 表示不重复
	 */
	public static void vibrate(Context context, long[] pattern, int repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat);
	}
}
