package com.garvario.hakim2016;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * The playlist screens' action bar. A screen's theme id is its place in Home's list of screens;
 * it gives the screen's label, shown as the title and used in share texts.
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	static int getThemeId(Context context) {
		return Arrays.asList(Home.SCREENS).indexOf(context.getClass().getSimpleName());
	}

	static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getAppTitle(activity, themeId));
	}

	/**
	 * There is one theme, set in the manifest, so nothing changes between starts.
	 */
	static void updateTheme(ActionBar actionBar, int themeId) {
	}

	/**
	 * The label of screen themeId, or the activity's own title for a screen not in the list.
	 */
	static String getAppTitle(Activity activity, int themeId) {
		if (themeId >= 0 && themeId < Home.SCREENS.length) {
			try {
				PackageManager packageManager = activity.getPackageManager();
				return packageManager.getActivityInfo(new ComponentName(activity,
						activity.getPackageName() + "." + Home.SCREENS[themeId]), 0)
						.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the title
			}
		}
		return String.valueOf(activity.getTitle());
	}

	/**
	 * Up goes back to the home screen and About opens dialog 0; other items are not handled here.
	 */
	@SuppressWarnings("deprecation")
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			activity.startActivity(new Intent(activity, Home.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			activity.finish();
			return true;
		} else if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
