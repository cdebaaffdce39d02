package com.pd.golfapp.tool;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes in pixels and the screen's rotation and orientation.
 */
public class ScreenUtils {

	private static DisplayMetrics getMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Width in the current orientation.
	 */
	public static int getScreenWidth(Context context) {
		return getMetrics(context).widthPixels;
	}

	/**
	 * Height in the current orientation.
	 */
	public static int getScreenHeight(Context context) {
		return getMetrics(context).heightPixels;
	}

	/**
	 * The shorter side, the width the screen has when held upright.
	 */
	public static int getPortraitScreenWidth(Context context) {
		DisplayMetrics dm = getMetrics(context);
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * One of the Surface.ROTATION_* values.
	 */
	public static int getScreenRotation(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * One of the Configuration.ORIENTATION_* values.
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
