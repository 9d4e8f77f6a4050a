/*
 * Runs as a JUnit test so that Robolectric hosts the app, and native graphics mode makes drawing
 * produce real pixels. It starts the local server and Host, then either keeps Home or follows
 * Home's list to the named screen the same way Screens.open does. Whichever activity results is
 * printed and drawn.
 */
package com.garvario.hakim2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * Not a test: starts the app in its host here, Robolectric (see the README). It opens the home
 * screen, prints its title and rows and saves a screenshot under target/. With -Dscreen=AudioNNNNN
 * it picks that screen on home, as a user would, and prints and saves it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		// shown is whichever activity ends up printed and drawn.
		Activity shown = Robolectric.buildActivity(Home.class).setup().get();
		// An empty value means no screen was asked for, so the output is named Home.
		String screen = System.getProperty("screen", "");

		if (screen.length() > 0) {
			ListView list = ((Home) shown).getListView();
			int position = Arrays.asList(Home.SCREENS).indexOf(screen);

			list.performItemClick(list.getChildAt(position), position, position);
			Intent intent = shadowOf(shown).getNextStartedActivity();
			shown = (Activity) Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
			Host.runStartedServices();
		} else {
			screen = "Home";
		}

		System.out.println("title: " + ((SherlockListActivity) shown).getSupportActionBar().getTitle());
		ListView list = ((SherlockListActivity) shown).getListView();
		// Only rows that are laid out are children, so rows off screen are not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
		}

		View decor = shown.getWindow().getDecorView();
		// Uses the decor's laid-out size; createBitmap throws if either size is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working folder; target/ must already exist, since FileOutputStream does
		// not create it.
		File file = new File("target", screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
		server.stop();
	}

	/**
	 * Depth-first: a TextView gives its text, a group joins its children's non-empty texts with "
	 * | ", and any other view gives "". For example, a row holding TextView "A", an empty
	 * TextView, an ImageView and TextView "B" gives "A | B".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
