/*
 * Acts on a screen the way a user would, and after each action runs the services that the action
 * started, so the tests see the outcome at once. Opening a screen goes through Home's list and
 * uses the intent Home started. Menus are rebuilt on every call, and long-press menus are read
 * back from the latest dialog, so each check sees the screen's current state.
 */
package com.garvario.hakim2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a user does on the screens, for the tests: pick a screen on home, tap and long-press rows,
 * press the controls, choose menu entries.
 */
final class Screens {

	/**
	 * Static helpers only.
	 */
	private Screens() {
	}

	/** Picks the screen on home and starts it, as the app does. */
	static ActivityController<? extends SherlockListActivity> open(String screen) throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView list = home.getListView();
		// The name must be in Home.SCREENS; its index is used as the home row.
		int position = Arrays.asList(Home.SCREENS).indexOf(screen);
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Builds the class named by the intent Home started, keeping that intent's extras; setup
		// runs the activity up to resumed and visible.
		ActivityController<? extends SherlockListActivity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(SherlockListActivity.class), intent)
				.setup();
		// Work the screen handed to started services while starting is done before the caller
		// looks.
		Host.runStartedServices();
		return controller;
	}

	static void tapRow(SherlockListActivity screen, int row) {
		ListView list = screen.getListView();
		// Row serves as both position and id; getChildAt finds only rows that are laid out.
		list.performItemClick(list.getChildAt(row), row, row);
		Host.runStartedServices();
	}

	static void press(SherlockListActivity screen, int id) {
		screen.findViewById(id).performClick();
		Host.runStartedServices();
	}

	static String text(SherlockListActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(SherlockListActivity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The entries of a row's long-press menu. */
	static List<String> longPress(SherlockListActivity screen, int row) {
		ListView list = screen.getListView();
		// The long-press menu is read back as the latest dialog, so this works only if the long
		// press opens one.
		list.showContextMenuForChild(list.getChildAt(row));
		ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < entries.getCount(); i++) {
			// Each entry's text is taken from its adapter item's toString.
			titles.add(entries.getItem(i).toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the entry. */
	static void choose(SherlockListActivity screen, int row, String entry) {
		// An entry that is not offered gives -1, and the test then fails with an error naming that
		// entry.
		int index = longPress(screen, row).indexOf(entry);
		if (index < 0) {
			throw new AssertionError(entry + " not offered");
		}
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		entries.performItemClick(entries.getChildAt(index), index, index);
		Host.runStartedServices();
	}

	/** The options menu as the screen builds and prepares it. */
	static android.view.Menu optionsMenu(SherlockListActivity screen) {
		// The PopupMenu supplies only an empty Menu; the screen fills and prepares it afresh each
		// time, so checked states are current.
		android.view.Menu menu = new PopupMenu(screen, screen.getListView()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static boolean select(SherlockListActivity screen, int item) {
		android.view.Menu menu = optionsMenu(screen);
		android.view.MenuItem found = menu.findItem(item);
		// An id that is not in the menu, such as android.R.id.home, is passed as a RoboMenuItem
		// carrying that id.
		boolean handled = screen.onOptionsItemSelected(found != null ? found
				: new org.robolectric.fakes.RoboMenuItem(item));
		Host.runStartedServices();
		return handled;
	}
}
