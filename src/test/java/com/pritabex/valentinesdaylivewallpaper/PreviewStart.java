package com.pritabex.valentinesdaylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the preview activity as Android would (mvn -q test -Dtest=PreviewStart): builds it, gives
 * its surface to the renderer, runs frames, picks the menu item and prints what was started.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewStart {

	/** Hands the activity's surface, sized, to whoever listens on its holder. */
	static void giveSurface(tempActivity activity, int width, int height) {
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	@Test
	public void start() throws InterruptedException {
		tempActivity activity = Robolectric.buildActivity(tempActivity.class).setup().get();
		giveSurface(activity, 1920, 1080);
		WallpaperStart.runFrames(2000);

		WallpaperStart.printObjects(activity);
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		System.out.println("== menu: " + menu.findItem(R.id.menu_settings).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		System.out.println("== started: " + shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
