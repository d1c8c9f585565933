package com.pritabex.valentinesdaylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rajawali.BaseObject3D;

/**
 * Starts the wallpaper as its host would (mvn -q test -Dtest=WallpaperStart): creates the service,
 * asks for its engine, gives it a surface, makes it visible, runs frames, scrolls and touches, and
 * prints what the wallpaper did.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	/** The renderer times its animation by the wall clock, so frames run in real time. */
	static void runFrames(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 37) {
			Thread.sleep(37);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(37));
		}
	}

	@Test
	public void start() throws InterruptedException {
		ValentinesdaylivewallpaperActivity service = Robolectric.setupService(ValentinesdaylivewallpaperActivity.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		runFrames(3000);
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -270, 0);
		engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300, 500, 0));
		runFrames(1000);

		System.out.println("== preferences written");
		new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(service).getAll())
				.forEach((k, v) -> System.out.println("  " + k + " = " + v));
		System.out.println("== files in " + service.getFilesDir());
		String[] files = service.getFilesDir().list();
		Arrays.sort(files);
		for (String f : files) {
			System.out.println("  " + f);
		}
		System.out.println("== offset " + service.xOffsetActual + ", touch " + service.xTouch + " , " + service.yTouch);
		printObjects(service);
	}

	/** Prints the objects of the renderer that the wallpaper or the preview holds. */
	static void printObjects(Object holder) {
		System.out.println("== renderer's objects");
		List<BaseObject3D> children = ReflectionHelpers.getField(ReflectionHelpers.getField(holder, "mRenderer"), "mChildren");
		for (BaseObject3D o : children) {
			System.out.println("  " + o.getClass().getSimpleName() + " " + (o.mChildren.isEmpty() ? o.mName : o.getChildAt(0).mName)
					+ " at (" + o.getX() + ", " + o.getY() + ") scale z " + o.getScaleZ());
		}
	}
}
