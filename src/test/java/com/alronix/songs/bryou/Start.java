/*
 * Drives one launch of the app inside Robolectric and prints the list rows after each step. The
 * optional tap and long-press each read a row index from a system property and are followed by
 * Host.run() before anything is inspected. The run then renders the whole window into a bitmap and
 * writes it out as a PNG.
 */
package com.alronix.songs.bryou;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (mvn -q test -Pstart): serves the sample songs, launches the launcher screen,
 * taps the row given by -Dtap and long-presses the one given by -Dpress, as a user would, prints
 * what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.reset();
		SongServer.start();
		Audio615948 activity = Host.launch();
		ListView list = activity.findViewById(R.id.list);
		print("launched", list);
		if (System.getProperty("tap") != null) {
			int row = Integer.parseInt(System.getProperty("tap"));
			// getChildAt counts only the views currently laid out, so the index must name a
			// visible row; the same number is passed as both position and id.
			list.performItemClick(list.getChildAt(row), row, row);
			Host.run();
			print("tapped row " + row, list);
		}
		if (System.getProperty("press") != null) {
			int row = Integer.parseInt(System.getProperty("press"));
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
			Host.run();
			// If the long-press opened no dialog with id 2, the text of the latest toast is
			// printed in its place.
			AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
			System.out.println("== long-pressed row " + row + ": " + (dialog != null
					? shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage() : ShadowToast.getTextOfLatestToast()));
		}
		View window = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void print(String when, ListView list) {
		System.out.println("== " + when + ": " + list.getCount() + " rows");
		for (int i = 0; i < list.getCount(); i++) {
			// Newlines in a row's text become spaces so each row prints on a single line, and a
			// null item prints as "null".
			System.out.println(i + ": " + String.valueOf(list.getItemAtPosition(i)).replace('\n', ' '));
		}
	}
}
