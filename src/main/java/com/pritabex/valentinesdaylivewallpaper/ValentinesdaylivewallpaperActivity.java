/*
 * Runs the heart scene as a live wallpaper and keeps its state in the default shared preferences.
 * onCreateEngine loads the right and left heart meshes from assets, seeds the offset and
 * surface-changed keys, applies default settings if none exist, and then hands a
 * ValentinesDayRender to a Wallpaper engine. Each later offset change inherited from Wallpaper is
 * converted to a scene offset and stored under the same key. It also starts a background task that
 * may restore the defaults.
 */
package com.pritabex.valentinesdaylivewallpaper;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.FileChannel;

import rajawali.BaseObject3D;
import rajawali.wallpaper.Wallpaper;

public class ValentinesdaylivewallpaperActivity extends Wallpaper {
    private ValentinesDayRender mRenderer;
    protected SharedPreferences sharedPref;
    private float xOffsetActualLocal=.5f;
    private float xOffsetFactor=12;
    @Override
    public WallpaperService.Engine onCreateEngine() {
    	sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Maps the inherited xOffsetActual onto a range centred on zero: with factor 12, an offset
        // of 0 gives 6, 0.5 gives 0 and 1 gives -6.
        xOffsetActualLocal=(((xOffsetActual*-1)*(xOffsetFactor))+(xOffsetFactor*.5f));    	
    	sharedPref.edit().putFloat(getString(R.string.Key_Xoffset_Pref),xOffsetActualLocal).commit();
    	// Stores -1 so that CallOffsetChanged ignores offsets until a positive value is written to
    	// this key.
    	sharedPref.edit().putFloat(getString(R.string.Key_OnSurface_changed),-1.0f).commit();
    	BaseObject3D obj1 = new BaseObject3D();
    	obj1.addChild(FastRead("heart_right"));
    	
    	BaseObject3D obj2 = new BaseObject3D();
    	obj2.addChild(FastRead("heart_left"));
    	    	
        //Apply default settings if none have been set yet
        CheckAndSetDefaultSettings(true);

    	mRenderer = new ValentinesDayRender(this , obj1,obj2);
    	
    	
        // The engine gets a separately named preferences file, not the default preferences written
        // above.
        return new Wallpaper.WallpaperEngine(getSharedPreferences("albumcoverssettings", MODE_PRIVATE) , this.getBaseContext(),mRenderer);
    }
	private class ResetDefaultAfter5Min extends AsyncTask<Void, Void, Void>  {

		@Override
		protected Void doInBackground(Void... dummy) {
	        CheckIfSettingsHasToBeReset();
			return null;
		}
	}
	    private void CheckIfSettingsHasToBeReset() {
	    	//Reset to defaults when love points are low and 5 minutes have passed since the reset start time
    	
    	int balanceLovePoints=sharedPref.getInt(getString(R.string.Key_LovePoints), 0);
    	// Missing time keys fall back to the current time, so without RESET_START_TIME the elapsed
    	// time is near zero and nothing is reset.
    	long resetStartTime=sharedPref.getLong("RESET_START_TIME",System.currentTimeMillis());
    	long lastDefaultSetTime=sharedPref.getLong(getString(R.string.DEFAULT_SETTINGS_LASTUPDATE),System.currentTimeMillis());
    	
         //5min=300000
    	if (balanceLovePoints<100 &&System.currentTimeMillis()-resetStartTime>300000 && lastDefaultSetTime<resetStartTime){
    		// Stamping this with the current time makes it newer than resetStartTime, so one reset
    		// start time triggers at most one restore.
    		sharedPref.edit().putLong(getString(R.string.DEFAULT_SETTINGS_LASTUPDATE),System.currentTimeMillis()).commit();
    		// Setting the level to -1 lets CheckAndSetDefaultSettings pass its below-zero test and
    		// commit the defaults.
    		sharedPref.edit().putFloat(getString(R.string.Key_Setting_DefaultSettings_Level_Float),-1.0f).commit();
    		CheckAndSetDefaultSettings(false);    		
    	}    	
	}
    /**
     * A stored level below zero, or no level at all (read as -1), means defaults are needed;
     * isInitialReset is passed to DefaultSettings unchanged.
     */
    private void CheckAndSetDefaultSettings(boolean isInitialReset) {
        if (sharedPref.getFloat(getString(R.string.Key_Setting_DefaultSettings_Level_Float),-1.0f)<0){
        	DefaultSettings df = new DefaultSettings();
        	df.CommitDefaultSettings(sharedPref,this,isInitialReset);
        } 		
	}	

	    
	    
    @Override
    protected void CallOffsetChanged(){
        if (sharedPref.getFloat(getString(R.string.Key_OnSurface_changed),-1.0f)>0){
        	
        	// The first offset other than exactly 0.5 or 0 sets the flag, and nothing here clears
        	// it, so afterwards every offset is stored, including 0.5 and 0.
        	if (!(xOffsetActual==.5f)&&!(xOffsetActual==0.0f))
        	{
        		Log.d("OFFSET","offsetChanged is changed to true");
        		sharedPref.edit().putBoolean(getString(R.string.Key_Xoffset_Pref_Ini),true).commit();
        	}
        	
        	if (sharedPref.getBoolean(getString(R.string.Key_Xoffset_Pref_Ini), false)==true){
	            // Same mapping as in onCreateEngine: for example, offset 0.25 with factor 12 gives
	            // -3 + 6 = 3.
	            xOffsetActualLocal=(((xOffsetActual*-1)*(xOffsetFactor))+(xOffsetFactor*.5f));
	            sharedPref.edit().putFloat(getString(R.string.Key_Xoffset_Pref),xOffsetActualLocal).commit();
	            new ResetDefaultAfter5Min().execute();
        		}
        	}
        
    }
    
    @Override
    protected void CallOnTouch(){
    	Log.d("TOUCH","Touched - "+xTouch+" , "+yTouch);
    }
	private BaseObject3D FastRead(String resourceName)
    {   		    		
    		BaseObject3D obj = new BaseObject3D();
    		obj.mName=resourceName;
    		obj.mIsContainerOnly = false;
	    		//map the vertex, normal, texture and index buffers from the assets folder
	    		try{
	    		    AssetFileDescriptor ad = getAssets().openFd(resourceName+"_ver.jet");
	    		    FileChannel fc = ad.createInputStream().getChannel();
	    		    // The map covers only this asset's region inside the package file, and it
	    		    // stays valid after the channel is closed.
	    		    obj.bmVertices = fc.map(FileChannel.MapMode.READ_ONLY, ad.getStartOffset(), ad.getLength());
	    		    fc.close();
	    		    obj.mVertices = obj.bmVertices.asFloatBuffer();
	    		    
	    		    ad = getAssets().openFd(resourceName+"_nor.jet");
	    		    fc = ad.createInputStream().getChannel();
	    		    obj.bmNormals = fc.map(FileChannel.MapMode.READ_ONLY, ad.getStartOffset(), ad.getLength());
	    		    fc.close();
	    		    obj.mNormals = obj.bmNormals.asFloatBuffer();
	    		    
	    		    ad = getAssets().openFd(resourceName+"_tex.jet");
	    		    fc = ad.createInputStream().getChannel();
	    		    obj.bmTextureCoords = fc.map(FileChannel.MapMode.READ_ONLY, ad.getStartOffset(), ad.getLength());
	    		    fc.close();
	    		    obj.mTextureCoords = obj.bmTextureCoords.asFloatBuffer();
	    		    
	    		    ad = getAssets().openFd(resourceName+"_ind.jet");
	    		    fc = ad.createInputStream().getChannel();
	    		    obj.bmIndices = fc.map(FileChannel.MapMode.READ_ONLY, ad.getStartOffset(), ad.getLength());
	    		    fc.close();
	    		    // Indices are 16-bit shorts, so a 600-byte index asset holds 300 indices.
	    		    obj.mNumIndices = (int) ad.getLength() / 2;
	    		    obj.mIndices = obj.bmIndices.asShortBuffer();
	    		    

	    		    }catch(IOException e){
	    		    	// On any IOException, such as a missing asset or one that openFd cannot
	    		    	// open, the trace is printed and the object keeps only the buffers mapped
	    		    	// before the failure.
	    		    	e.printStackTrace();
	    		    }
		    		    		   		 	   		
    		
		return obj;
    }
}
