/*
 * Checks DefaultSettings.CommitDefaultSettings against the application's default shared
 * preferences and its files directory, in one test whose steps build on each other. A first call
 * writes level 0, the default texts and a drawn texture. A stored image level of 0 or above then
 * leaves the preferences alone. After the level float is set to -1, the next call keeps balloon
 * one's text, puts balloon two back, steps the image level by one and replaces the old level's
 * files.
 */
package com.pritabex.valentinesdaylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsTest {
	/**
	 * The files directory of this context is where the code under test writes its textures, which
	 * file() resolves names against.
	 */
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the same store the code under test writes to, so each assertion reads what it
	 * committed.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	File file(String name) {
		return new File(context.getFilesDir(), name);
	}

	@Test
	public void firstRunWritesOnceAndAResetKeepsBalloonOneStepsTheLevelAndDrawsItsFaces() throws IOException {
		// With true as the third argument the call starts from an empty store, so the level and
		// balloon one's first line come out at their defaults.
		new DefaultSettings().CommitDefaultSettings(prefs, context, true);
		assertEquals(0, prefs.getInt("Key_Setting_DefaultSettings_Image_Level_Int", -1));
		assertEquals("Be My", prefs.getString("Key_Setting_Balloon1_Face1_Text_line1", null));
		// The texture is decoded from disk, so this checks the written PNG rather than any bitmap
		// kept in memory.
		Bitmap tex0 = BitmapFactory.decodeFile(file("HeartTex0.png").getPath());
		assertEquals(Color.rgb(200, 30, 60), tex0.getPixel(10, 10));

		// A stored level of 0 or above leaves everything as it is.
		prefs.edit().putString("Key_Setting_Balloon1_Face1_Text_line1", "Custom").putString("Key_Setting_Balloon2_Face1_Type", "1")
				.putInt("Key_Setting_DefaultSettings_Image_Level_Int", 3).commit();
		// The stored image level is 3 here, so this call changes nothing, and balloon two's custom
		// type "1" survives.
		new DefaultSettings().CommitDefaultSettings(prefs, context, false);
		assertEquals("1", prefs.getString("Key_Setting_Balloon2_Face1_Type", null));

		// Empty files for levels 1 and 2 are made first, so the assertions below can tell which
		// older files the reset deletes.
		for (String f : new String[] { "HeartTex1.png", "HeartRef1.png", "HeartTex2.png" }) {
			assertTrue(file(f).createNewFile());
		}
		// A level float of -1, where a first run stores 1.0, is what makes the next call reset.
		prefs.edit().putFloat("Key_Setting_DefaultSettings_Level_Float", -1).commit();
		new DefaultSettings().CommitDefaultSettings(prefs, context, false);
		// The image level goes from the stored 3 to 4, one step.
		assertEquals(4, prefs.getInt("Key_Setting_DefaultSettings_Image_Level_Int", -1));
		// Balloon one's custom text is kept, while balloon two's type goes back from "1" to "2".
		assertEquals("Custom", prefs.getString("Key_Setting_Balloon1_Face1_Text_line1", null));
		assertEquals("2", prefs.getString("Key_Setting_Balloon2_Face1_Type", null));
		// Level 1's texture and reflection are deleted, level 2's texture is left, and a
		// reflection is written for the new level 4.
		assertFalse(file("HeartTex1.png").exists());
		assertFalse(file("HeartRef1.png").exists());
		assertTrue(file("HeartTex2.png").exists());
		assertTrue(file("HeartRef4.png").exists());
		// Balloon 1's second face, a photo framed by its border, is drawn on the half texture.
		Bitmap tex4 = BitmapFactory.decodeFile(file("HeartTex4.png").getPath());
		assertEquals(Color.rgb(230, 120, 150), tex4.getPixel(10, 10));
		// The sampled point lies 164 pixels into the face area that starts at (576, 64). The delta
		// of 8 on each channel accepts a near match of the photo's colour rather than an exact
		// one.
		int photo = tex4.getPixel(576 + 164, 64 + 164);
		assertEquals(250, Color.red(photo), 8);
		assertEquals(200, Color.green(photo), 8);
		assertEquals(40, Color.blue(photo), 8);
		// The white border is tinted with the heart colour 0xFF75070B.
		assertEquals(Color.rgb(117, 7, 11), tex4.getPixel(576 + 20, 64 + 20));
	}
}
