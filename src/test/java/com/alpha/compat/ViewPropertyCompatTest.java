/*
 * Sets x, y and alpha on a Robolectric View through ViewPropertyCompat, then reads x and y back
 * through its getters and alpha straight from the view.
 */
package com.alpha.compat;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertyCompatTest {

	@Test
	public void setsAndReadsXYAndAlpha() {
		View view = new View(RuntimeEnvironment.getApplication());
		ViewPropertyCompat.setX(view, 12f);
		ViewPropertyCompat.setY(view, 34f);
		ViewPropertyCompat.setAlpha(view, 0.5f);
		assertEquals(12f, ViewPropertyCompat.getX(view), 0f);
		assertEquals(34f, ViewPropertyCompat.getY(view), 0f);
		assertEquals(0.5f, view.getAlpha(), 0f);
	}
}
