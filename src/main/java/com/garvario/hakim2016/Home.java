/*
 * Makes one list row for each entry of SCREENS, in the same order. Each row is labelled from the
 * manifest entry of the activity with that name in this package, so a clicked row's position
 * indexes straight back into SCREENS.
 */
package com.garvario.hakim2016;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the playlist screens by their labels and opens the one picked.
 */
public class Home extends SherlockListActivity {

	static final String[] SCREENS = { "Audio82775", "Audio82776", "Audio82777", "Audio82778",
			"Audio82795", "Audio82898", "Audio82952", "Audio83008" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PackageManager packageManager = getPackageManager();
		List<CharSequence> labels = new ArrayList<CharSequence>();

		for (String screen : SCREENS) {
			try {
				labels.add(packageManager.getActivityInfo(
						new ComponentName(this, getPackageName() + "." + screen), 0)
						.loadLabel(packageManager));
			} catch (PackageManager.NameNotFoundException e) {
				// An activity not found in the manifest still gets a row, under its bare name,
				// which keeps the rows lined up with SCREENS.
				labels.add(screen);
			}
		}

		setListAdapter(new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Position 4, for example, hands over "Audio82795" together with the label shown in that
		// row.
		ActivityLauncher.launchActivityByName(this, SCREENS[position],
				String.valueOf(listView.getItemAtPosition(position)));
	}
}
