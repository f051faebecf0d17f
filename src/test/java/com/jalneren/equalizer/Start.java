/*
 * Launches the app once under Robolectric with native graphics. It first points the genre finder's
 * API address at a server started on a free local port and runs Host's skin, push and store setup.
 * It then prints every visible non-empty text in the window and draws the decor view into
 * target/screenshot.png.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldavia.api.v4.GenreApiServer;
import com.jalneren.cloud.messenger.client.GCMIntentService;
import com.jalneren.equalizer.detect.EldaViaGenreFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as Android would, prints the texts on screen and
 * writes target/screenshot.png.  mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// the stand-in servers, on this machine, and the app's settings that point at them
		EldaViaGenreFinder.apiUrl = GenreApiServer.url(GenreApiServer.start(0));
		Host.skinServer();
		Host.pushServer();
		Host.noStore();
		Host.create(GCMIntentService.class);

		Activity activity = Host.start().get();
		// Pending starts are delivered before the screen is read, so the printout and the image
		// show the state after them.
		Host.deliverStarts();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + activity.getClass().getName());
		printTexts(root);

		// The bitmap takes the decor view's laid-out size; PNG compression is lossless and ignores
		// the quality argument of 100.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first. The visibility check returns before the recursion, so an
	 * invisible or gone view is skipped together with all of its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
