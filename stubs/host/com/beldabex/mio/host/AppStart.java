/*
 * The start: launches the app under Robolectric (its host here) from its launcher activity with
 * the stub content server running, waits until Home shows its first tab, prints what is on the
 * screen and writes a screenshot to target/home.png. Run it with the README's start command; it is
 * not one of the tests.
 */
package com.beldabex.mio.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.actionbarsherlock.app.ActionBar;
import com.beldabex.mio.activity.Home;

import contentserver.HostRunner;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Content server: http://localhost:" + HostRunner.server().getPort());
		final Home home = Host.launch(null);
		Host.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = findList(home.getWindow().getDecorView());
				return list != null && list.getAdapter() != null && list.getChildCount() > 0;
			}
		});

		ActionBar actionBar = home.getSupportActionBar();
		System.out.println("Screen: " + home.getClass().getSimpleName());
		System.out.println("Action bar: " + home.getTitle());
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			System.out.println("Tab " + (i + 1) + ": " + actionBar.getTabAt(i).getText()
					+ (i == actionBar.getSelectedNavigationIndex() ? " (selected)" : ""));
		}
		ListView list = findList(home.getWindow().getDecorView());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}

		View decor = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screenshot: target/home.png");
	}

	/** The first list shown in the view tree. */
	private static ListView findList(View view) {
		if (view instanceof ListView && view.isShown())
			return (ListView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The texts a row shows, joined with " | ". */
	private static String texts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (text.length() > 0)
					sb.append(sb.length() > 0 ? " | " : "").append(text);
			}
		}
		return sb.toString();
	}
}
