/*
 * Resolves the launcher activity from the package manager's launch intent instead of naming a
 * class, so whichever activity the manifest marks as launcher is the one shown. Native graphics
 * mode lets the decor view draw real pixels into the bitmap.
 */
package com.selrodor.ringingflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part, as Android would from the app's icon, prints the texts on
 * the main screen and renders it to target/screen.png. Run by exec:java, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent's component class is loaded by name and built with that same intent,
		// so the activity receives the action and categories a launcher would send.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().visible().get();
		// Idling the main looper runs posted work, such as layout, before the view's size is read
		// for the bitmap.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// The bitmap takes the decor view's laid-out size. ARGB_8888 keeps alpha, and PNG is
		// lossless, so the quality value of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote target/screen.png");
	}

	// TextView covers Button and EditText too
	private static void printTexts(View view) {
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
