/*
 * Builds Home through its full lifecycle and checks that its list has eight rows, whose toString
 * labels run from Morning Lessons at row 0 to Questions and Answers at row 7.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeListsTheEightScreensByLabel() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListAdapter rows = home.getListAdapter();

		assertEquals(8, rows.getCount());
		assertEquals("Morning Lessons", rows.getItem(0).toString());
		assertEquals("Questions and Answers", rows.getItem(7).toString());
	}
}
