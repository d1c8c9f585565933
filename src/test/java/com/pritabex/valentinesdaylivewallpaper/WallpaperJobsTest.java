/*
 * Runs the wallpaper service, its engine, the preview activity and the settings activity under
 * Robolectric, and reads the renderer's private state through reflection. Each test starts with a
 * new service, engine and preference store. Tests then call the engine's callbacks in the order a
 * host would: the surface first, then offset changes, touches, visibility and frames. A scroll
 * only takes effect once a surface exists. The settings screen's timestamps, written on pause, are
 * what a later scroll compares to decide on a reset.
 */
package com.pritabex.valentinesdaylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import rajawali.BaseObject3D;
import rajawali.primitives.FallingObj;
import rajawali.wallpaper.Wallpaper;

/** One test a job of the wallpaper, the preview and the settings, through the project's classes. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
	ValentinesdaylivewallpaperActivity service;
	WallpaperService.Engine engine;
	SharedPreferences prefs;

	@Before
	public void createWallpaper() {
		// The reset check runs on the caller's thread, so its outcome can be read at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.setupService(ValentinesdaylivewallpaperActivity.class);
		// Unlike WallpaperStart, this does not call engine.onCreate; the tests drive the surface
		// callbacks directly.
		engine = service.onCreateEngine();
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
	}

	/**
	 * The surface is created and then sized, as a host does. Each call counts as a new surface,
	 * which rebuilds the scene from the current preferences.
	 */
	void surface(int width, int height) {
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
	}

	ValentinesDayRender renderer() {
		// mRenderer is not public, so it is read by reflection; the preview activity is read the
		// same way.
		return ReflectionHelpers.getField(service, "mRenderer");
	}

	static List<BaseObject3D> children(ValentinesDayRender r) {
		return ReflectionHelpers.getField(r, "mChildren");
	}

	static int count(List<BaseObject3D> objects, Class<?> type) {
		int n = 0;
		for (BaseObject3D o : objects) {
			// The class is compared exactly, so subclasses of the given type are not counted.
			n += o.getClass() == type ? 1 : 0;
		}
		return n;
	}

	File file(String name) {
		return new File(service.getFilesDir(), name);
	}

	int imageLevel() {
		return prefs.getInt("Key_Setting_DefaultSettings_Image_Level_Int", -1);
	}

	void scroll(float offset) {
		// The arguments are xOffset, yOffset, xOffsetStep, yOffsetStep and the two pixel offsets.
		// A step of 0.25 means five home screens, with the centre at 0.5.
		engine.onOffsetsChanged(offset, 0, 0.25f, 0, 0, 0);
	}

	@Test
	public void startCommitsDefaultsAndFilesAndBuildsTheEngine() {
		assertTrue(engine instanceof Wallpaper.WallpaperEngine);
		// A fresh install stores level float 1.0, image level 0 and 27 flying objects. The count
		// is kept as a string.
		assertEquals(1.0f, prefs.getFloat("Key_Setting_DefaultSettings_Level_Float", -1), 0);
		assertEquals(0, imageLevel());
		assertEquals("27", prefs.getString("Key_Setting_FlyingObjects_Count", null));
		Bitmap tex = BitmapFactory.decodeFile(file("HeartTex0.png").getPath());
		assertEquals(1024, tex.getWidth());
		for (String f : new String[] { "HeartRef0.png", "H1F1Photo.jpg", "H1F2Photo.jpg", "H2F1Photo.jpg", "H2F2Photo.jpg" }) {
			assertTrue(f, file(f).exists());
		}
		// The heart meshes were mapped from the assets: 8 triangles each.
		assertEquals(24, renderer().balloonRH.getChildAt(0).mNumIndices);
		assertEquals(24, renderer().balloonLH.getChildAt(0).mIndices.capacity());
	}

	@Test
	public void surfaceBuildsLayersHeartsAndFallingObjectsPerOrientation() {
		surface(1080, 1920);
		ValentinesDayRender r = renderer();
		// The three layers and two hearts come before the 27 falling objects of the default count.
		assertEquals(3 + 2 + 27, children(r).size());
		assertEquals(27, count(children(r), FallingObj.class));
		// These are the portrait (1080 x 1920) size and height of the right heart.
		assertEquals(1.71f * 0.99f, r.balloonRH.getScaleZ(), 1e-5);
		assertEquals(-2.5f * 0.99f, r.balloonRH.getY(), 1e-5);
		float frustumH = ReflectionHelpers.getField(r, "frustumH");
		// The top layer is placed at 0.73 of ten frustum heights.
		assertEquals(10 * frustumH * 0.73f, r.objBg_top.getY(), 1e-4);

		// A rotation changes the surface's size without a new surface: the scene is laid out again.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1920, 1080);
		float frustumW = ReflectionHelpers.getField(r, "frustumW");
		// Only the width follows the new aspect ratio, 1920 / 1080 times the height. The top
		// layer's x scale then spans ten frustum widths.
		assertEquals(frustumH * 1920 / 1080, frustumW, 1e-5);
		assertEquals(10 * frustumW, (float) ReflectionHelpers.getField(r.objBg_top, "mScaleX"), 1e-4);
		assertEquals(2.43f * 0.99f, r.balloonLH.getScaleZ(), 1e-5);
		// A size change lays out the same objects again rather than adding more.
		assertEquals(3 + 2 + 27, children(r).size());

		// These preferences are strings because the settings screen stores list choices as
		// strings, as the ListPreference in a later test shows.
		prefs.edit().putString("Key_Setting_FlyingObjects_Count", "5").putString("Key_Setting_FlyingObjects_Scale", "0.25")
				.putString("Key_Setting_FlyingObjects_Direction", "1").commit();
		surface(1920, 1080);
		// A new surface starts from an empty scene.
		assertEquals(3 + 2 + 5, children(r).size());
		assertEquals(2.43f * 0.99f, r.balloonLH.getScaleZ(), 1e-5);
		// In landscape the left heart sits at x = -2 * 0.99.
		assertEquals(-2f * 0.99f, r.balloonLH.getX(), 1e-5);
		// Index 5 is the first falling object, after the three layers and two hearts. Direction
		// "1" gives a positive yShift, so it rises.
		FallingObj fo = (FallingObj) children(r).get(5);
		assertEquals(0.25f, fo.getScaleZ(), 0);
		assertTrue(fo.yShift > 0);

		// The key is spelled "Enble" as the code under test reads it. With it off, only the three
		// layers and two hearts remain.
		prefs.edit().putBoolean("Key_Setting_FlyingObjects_Enble", false).commit();
		surface(1920, 1080);
		assertEquals(5, children(r).size());
	}

	@Test
	public void framesSwingPulseMoveAndScrollTheBackground() throws InterruptedException {
		prefs.edit().putBoolean("Key_Setting_Background_Scroll", true).commit();
		surface(1080, 1920);
		ValentinesDayRender r = renderer();
		// A beat of the left heart is due now: its first frame grows it by one step.
		r.lastheartbeattime_LH = System.currentTimeMillis() - 2000;
		r.onDrawFrame(null);
		assertEquals(1.71f * 0.99f + 0.02f, r.balloonLH.getScaleZ(), 1e-5);
		assertEquals(1.71f * 0.99f, r.balloonRH.getScaleZ(), 1e-5);

		FallingObj fo = (FallingObj) children(r).get(5);
		float y = fo.getY();
		// The engine is made visible so that frames run in real time through
		// WallpaperStart.runFrames, then hidden so no more are drawn.
		engine.onVisibilityChanged(true);
		WallpaperStart.runFrames(300);
		engine.onVisibilityChanged(false);
		assertNotEquals(y, fo.getY(), 1e-6);
		float rotY = ReflectionHelpers.getField(r.balloonLH, "mRotY");
		// After about 300 ms of frames the left heart's swing has passed 110 degrees, and the
		// bottom layer's texture has drifted to a negative shift.
		assertTrue(rotY > 110);
		float shift = ReflectionHelpers.getField(r.bgMat_bottom, "mTexture1ShiftX");
		assertTrue(shift < 0);

		// A home-screen scroll from the centre to offset 0.25 shifts each layer by -3 / 24 once,
		// drawn on the frame after the one that reads it.
		scroll(0.25f);
		r.onDrawFrame(null);
		r.onDrawFrame(null);
		float scrolled = ReflectionHelpers.getField(r.bgMat_bottom, "mTexture1ShiftX");
		// The expected value is the earlier shift, minus the one-off 0.125, minus the drift of
		// 0.0024 for each of the two frames drawn.
		assertEquals(shift - 0.125f - 2 * 0.0024f, scrolled, 1e-4);
		r.onDrawFrame(null);
		// The next frame only drifts by 0.0024 more, which shows the offset shift is not applied
		// twice.
		assertEquals(scrolled - 0.0024f, (float) ReflectionHelpers.getField(r.bgMat_bottom, "mTexture1ShiftX"), 1e-4);
	}

	@Test
	public void scrollStoresTheOffsetThatMovesTheHearts() {
		surface(1080, 1920);
		scroll(0.25f);
		// The raw offset is kept on the service. The stored value is 3.0, and offset 1 later gives
		// -6: both fit (0.5 - offset) * 12.
		assertEquals(0.25f, service.xOffsetActual, 0);
		assertEquals(3.0f, prefs.getFloat("Key_Xoffset_Pref", 0), 0);
		renderer().onDrawFrame(null);
		// The next frame moves the right heart 1.5 away from 0.81 * 0.99 to follow the stored
		// offset.
		assertEquals(0.81f * 0.99f + 1.5f, renderer().balloonRH.getX(), 1e-5);
	}

	@Test
	public void scrollIsIgnoredBeforeTheSurfaceAndUntilAnOffsetOtherThanCentreOrZero() {
		scroll(0.25f);
		// Before any surface the scroll is dropped: not even the initial-offset key has been
		// written.
		assertFalse(prefs.contains("Key_Xoffset_Pref_Ini"));
		surface(1080, 1920);
		scroll(0.5f);
		scroll(0f);
		// The centre and 0 are not taken while no other offset has been accepted, so the stored
		// value is still 0.
		assertEquals(0f, prefs.getFloat("Key_Xoffset_Pref", -1), 0);
		scroll(1f);
		// Offset 1 is the first one accepted: (0.5 - 1) * 12 = -6.
		assertEquals(-6f, prefs.getFloat("Key_Xoffset_Pref", 0), 0);
		// Once accepted, the centre is stored too.
		scroll(0.5f);
		assertEquals(0f, prefs.getFloat("Key_Xoffset_Pref", -1), 0);
	}

	@Test
	public void touchIsStoredAndLogged() {
		// This is a single ACTION_DOWN at (300, 500) with no meta state.
		engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300, 500, 0));
		assertEquals(300f, service.xTouch, 0);
		assertEquals(500f, service.yTouch, 0);
		assertEquals("Touched - 300.0 , 500.0", ShadowLog.getLogsForTag("TOUCH").get(0).msg);
	}

	/** Leaves the settings screen, then moves both stored times back as if minutes had passed. */
	void leaveSettingsMinutesAgo(long millis) {
		// Pausing the settings screen writes JUST_FINISHED_SETTINGS and RESET_START_TIME as the
		// current time.
		Robolectric.buildActivity(LiveWallpaperSettings.class).setup().pause();
		// Both times move back by the same amount. The last default update moves one ms more, so
		// that if the two were equal it now lies before the settings were left.
		prefs.edit().putLong("RESET_START_TIME", prefs.getLong("RESET_START_TIME", 0) - millis)
				.putLong("DEFAULT_SETTINGS_LASTUPDATE", prefs.getLong("DEFAULT_SETTINGS_LASTUPDATE", 0) - millis - 1).commit();
	}

	@Test
	public void scrollFiveMinutesAfterSettingsResetsThem() {
		surface(1080, 1920);
		prefs.edit().putString("Key_Setting_Balloon2_Face1_Type", "1").putString("Key_Setting_FlyingObjects_Count", "5").commit();
		// 301000 ms is five minutes and one second, just past the reset delay.
		leaveSettingsMinutesAgo(301000);
		scroll(0.25f);
		// The reset steps the image level from 0 to 1 and puts balloon two's type and the count
		// back. It also writes level 1's texture and reflection.
		assertEquals(1, imageLevel());
		assertEquals("2", prefs.getString("Key_Setting_Balloon2_Face1_Type", null));
		assertEquals("27", prefs.getString("Key_Setting_FlyingObjects_Count", null));
		assertTrue(file("HeartTex1.png").exists());
		assertTrue(file("HeartRef1.png").exists());
	}

	@Test
	public void noResetWithEnoughLovePointsBeforeFiveMinutesOrAfterALaterDefault() {
		surface(1080, 1920);
		// With 100 love points no reset happens even after five minutes.
		prefs.edit().putInt("Key_LovePoints", 100).commit();
		leaveSettingsMinutesAgo(301000);
		scroll(0.25f);
		assertEquals(0, imageLevel());

		prefs.edit().putInt("Key_LovePoints", 99).commit();
		// 299000 ms is one second short of five minutes, so 99 points alone do not cause a reset
		// yet.
		leaveSettingsMinutesAgo(299000);
		scroll(0.75f);
		assertEquals(0, imageLevel());

		leaveSettingsMinutesAgo(301000);
		// A default update after the settings were left also blocks the reset.
		prefs.edit().putLong("DEFAULT_SETTINGS_LASTUPDATE", System.currentTimeMillis()).commit();
		scroll(0.25f);
		assertEquals(0, imageLevel());
	}

	@Test
	public void previewShowsTheRendererAndItsMenuOpensTheSettings() throws InterruptedException {
		// The preview activity is built and given a surface, then frames run. Its renderer holds
		// the same 3 + 2 + 27 objects as the wallpaper's.
		tempActivity activity = Robolectric.buildActivity(tempActivity.class).setup().get();
		PreviewStart.giveSurface(activity, 1080, 1920);
		WallpaperStart.runFrames(100);
		ValentinesDayRender r = ReflectionHelpers.getField(activity, "mRenderer");
		assertEquals(3 + 2 + 27, children(r).size());

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Choosing the settings item starts LiveWallpaperSettings for a result.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		assertEquals(LiveWallpaperSettings.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void settingsChangedAndLeftReachTheNextSurface() {
		surface(1080, 1920);
		// The hearts are first moved off centre (stored 3.0), so that their return to 0 after the
		// settings screen can be seen.
		scroll(0.25f);
		ActivityController<LiveWallpaperSettings> settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup();
		ListPreference count = (ListPreference) settings.get().findPreference("Key_Setting_FlyingObjects_Count");
		// The list shows the stored default of 27, and setting it to "5" writes straight into the
		// shared store.
		assertEquals("27", count.getValue());
		count.setValue("5");
		// The time is taken before the pause, so the stored reset start cannot be earlier than it.
		long left = System.currentTimeMillis();
		settings.pause();
		assertTrue(prefs.getBoolean("JUST_FINISHED_SETTINGS", false));
		assertTrue(prefs.getLong("RESET_START_TIME", 0) >= left);

		// Only the next surface reads the new count and clears JUST_FINISHED_SETTINGS.
		surface(1080, 1920);
		assertEquals(5, count(children(renderer()), FallingObj.class));
		// Back from the settings, the hearts are put back in the centre.
		assertEquals(0f, prefs.getFloat("Key_Xoffset_Pref", -1), 0);
		assertFalse(prefs.getBoolean("JUST_FINISHED_SETTINGS", true));
	}

	@Test
	public void heartbeatTypesDelayTheRightHeartAndOffStopsTheBeat() {
		// Each heartbeat type gives the right heart a fixed delay in ms after the left one: type 1
		// none, type 2 190 and type 3 765.
		String[][] delays = { { "1", "0" }, { "2", "190" }, { "3", "765" } };
		for (String[] d : delays) {
			prefs.edit().putString("Key_Setting_Heartbeat_Type", d[0]).commit();
			surface(1080, 1920);
			assertEquals(d[0], Long.parseLong(d[1]), renderer().lastheartbeattime_RH - renderer().lastheartbeattime_LH);
		}
		prefs.edit().putBoolean("Key_Setting_Heartbeat_Enble", false).commit();
		surface(1080, 1920);
		ValentinesDayRender r = renderer();
		// With the beat off, both beat times lie over 10^9 ms (about 11.6 days) ahead, so a frame
		// never finds a beat due.
		assertTrue(r.lastheartbeattime_LH - System.currentTimeMillis() > 1000000000L);
		assertEquals(r.lastheartbeattime_LH, r.lastheartbeattime_RH);
		r.onDrawFrame(null);
		assertEquals(1.71f * 0.99f, r.balloonLH.getScaleZ(), 1e-5);
	}

	@Test
	public void swingWrapsFromTheLastStageToTheFirst() {
		surface(1080, 1920);
		ValentinesDayRender r = renderer();
		// Stage 8, started 3001 ms ago, makes the next frame move past it to the following stage.
		ReflectionHelpers.setField(r, "animationStage", 8);
		ReflectionHelpers.setField(r, "startAnimationTime", System.currentTimeMillis() - 3001);
		r.onDrawFrame(null);
		assertEquals(0, (int) ReflectionHelpers.getField(r, "animationStage"));
		// Stage 0 blends from the last stage's 110 degrees into its own 110.
		assertEquals(110f, (float) ReflectionHelpers.getField(r.balloonLH, "mRotY"), 1e-3);
		assertEquals(110f, (float) ReflectionHelpers.getField(r.balloonRH, "mRotY"), 1e-3);
	}
}
