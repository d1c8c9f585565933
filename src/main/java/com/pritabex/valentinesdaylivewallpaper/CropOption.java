package com.pritabex.valentinesdaylivewallpaper;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A class that hold the collection of cropping options
 *
 * The title of the application
 * The icon of the application
 * The intent that is used when cropping is needed
 *
 */
public class CropOption {
    /**
     * Fields are public and never set here, so each may be null.
     */
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
