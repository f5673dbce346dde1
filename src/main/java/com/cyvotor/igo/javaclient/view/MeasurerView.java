/*
 * Measures the usable view size in both orientations, saves it in SharedPreferences and restarts
 * the app once both are known. detectScreenSizes acts only when the rawdisplay screen_xy setting
 * is "detect": it loads saved sizes or, failing that, launches ScreenMeasurerActivity and finishes
 * the caller. That activity's MeasurerView records the first measured size, forces the other
 * orientation to get the second, then saves both. The sizes are static, so they are shared by the
 * whole process.
 */
package com.cyvotor.igo.javaclient.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ScreenMeasurerActivity;

public class MeasurerView extends View
{
	private static Point landscapeSize = null;
	private static Point portraitSize = null;

	private static final String SETTING_NAME = "screenSizes";
	private static final String SETTING_OS_VERSION = "OSVersion";
	private static final String SETTING_LANDSCAPE_WIDTH = "landscapeWidth";
	private static final String SETTING_LANDSCAPE_HEIGHT = "landscapeHeight";
	private static final String SETTING_PORTRAIT_WIDTH = "portraitWidth";
	private static final String SETTING_PORTRAIT_HEIGHT = "portraitHeight";

	public MeasurerView(Activity starterActivity)
	{
		super(starterActivity);
		mStarterActivity = starterActivity;
	}
	
	public static Point getLandscapeSize()
	{
		return landscapeSize;
	}
	
	public static Point getPortraitSize()
	{
		return portraitSize;
	}

	private Activity mStarterActivity = null;

	/**
	 * Returns false after handing control to the measuring activity, so the caller should not go
	 * on starting up.
	 */
	public static boolean detectScreenSizes(Activity parent)
	{
		if (Config.getString("rawdisplay", "screen_xy", "").equalsIgnoreCase("detect"))
		{
			if ((landscapeSize == null) || (portraitSize == null))
			{
				if (!tryLoadResolutions(parent))
				{
					Intent i = new Intent(parent, ScreenMeasurerActivity.class);
					i.putExtra("fullScreen", Config.fullscreen);
					parent.startActivity(i);
					parent.finish();
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mStarterActivity != null)
		{	
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			// A square view counts as landscape, since portrait needs a strictly smaller width.
			boolean portraitMode = (w < h);
			
			if (portraitMode)
			{
				if (portraitSize == null)
				{
					portraitSize = new Point(w, h);
				}
				Log.d("MeasurerView", "portraitSize: " + w + "x" + h);
				
				if (landscapeSize == null)
				{
					// Forcing landscape triggers a new measure in that orientation, which fills
					// the missing size.
					mStarterActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return;
				}
			}
			else
			{
				if (landscapeSize == null)
				{
					landscapeSize = new Point(w, h);
				}
				Log.d("MeasurerView", "landscapeSize: " + w + "x" + h);
				
				if (portraitSize == null)
				{
					mStarterActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
			}
			
			
			// Both sizes are known at this point; the app is relaunched through its launcher
			// intent, and mStarterActivity is cleared so later measures do nothing.
			saveResolutions();
			
			Intent launchIntent = mStarterActivity.getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mStarterActivity.startActivity(launchIntent);
			mStarterActivity.finish();
			mStarterActivity = null;
		}
	}

	private void saveResolutions()
	{
		SharedPreferences settings = mStarterActivity.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		// Saving the OS incremental build with the sizes makes tryLoadResolutions reject them
		// after a system update.
		editor.putString(SETTING_OS_VERSION, Build.VERSION.INCREMENTAL);
		editor.putInt(SETTING_LANDSCAPE_WIDTH, landscapeSize.x);
		editor.putInt(SETTING_LANDSCAPE_HEIGHT, landscapeSize.y);
		editor.putInt(SETTING_PORTRAIT_WIDTH, portraitSize.x);
		editor.putInt(SETTING_PORTRAIT_HEIGHT, portraitSize.y);
		editor.commit();
	}

	private static boolean tryLoadResolutions(Activity starterActivity)
	{
		SharedPreferences settings = starterActivity.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
		String savedVersion = settings.getString(SETTING_OS_VERSION, "");
		int landscapeWidth = settings.getInt(SETTING_LANDSCAPE_WIDTH, 0);
		int landscapeHeight = settings.getInt(SETTING_LANDSCAPE_HEIGHT, 0);
		int portraitWidth = settings.getInt(SETTING_PORTRAIT_WIDTH, 0);
		int portraitHeight = settings.getInt(SETTING_PORTRAIT_HEIGHT, 0);

		// No Settings or incorrect Versions
		if ((landscapeHeight == 0) ||
				(landscapeWidth == 0) ||
				(portraitHeight == 0) ||
				(portraitWidth == 0) ||
				!savedVersion.equals(Build.VERSION.INCREMENTAL))
			return false;

		landscapeSize = new Point(landscapeWidth, landscapeHeight);
		portraitSize = new Point(portraitWidth, portraitHeight);

		return true;
	}
}
