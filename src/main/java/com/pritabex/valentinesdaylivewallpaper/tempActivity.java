/*
 * Shows the same two-heart scene in an ordinary activity instead of a wallpaper, with an options
 * menu that opens the wallpaper settings screen. onCreate loads the right and left heart meshes
 * from assets, builds a ValentinesDayRender around them, attaches it to the inherited surface view
 * and registers it with the activity. Its asset loading matches the wallpaper service's, so both
 * read the same four .jet files for each mesh.
 */
package com.pritabex.valentinesdaylivewallpaper;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.nio.channels.FileChannel;

import rajawali.BaseObject3D;
import rajawali.RajawaliActivity;

public class tempActivity extends RajawaliActivity {
	
    private ValentinesDayRender mRenderer;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BaseObject3D obj1 = new BaseObject3D();
		obj1.addChild(FastRead("heart_right"));
    	
    	BaseObject3D obj2 = new BaseObject3D();
    	obj2.addChild(FastRead("heart_left"));
    	
		mRenderer = new ValentinesDayRender(this,obj1,obj2);
		// The renderer is given the surface view before it is registered with setRenderer.
		mRenderer.setSurfaceView(mSurfaceView);
		
		super.setRenderer(mRenderer);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    getMenuInflater().inflate(R.menu.menu, menu);
	    
	    return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Any menu item opens the settings
        ShowPreference();
        // Every item, whatever its id, starts LiveWallpaperSettings; the superclass result is then
        // returned.
        return super.onOptionsItemSelected(item);

    }
    private void ShowPreference() {
        Intent launchPreferencesIntent = new Intent().setClass(this, LiveWallpaperSettings.class);
        // Request code 1 identifies this launch in any result callback.
        startActivityForResult(launchPreferencesIntent, 1);
		
	}
	/**
	 * Builds a non-container object whose buffers are read-only memory maps of four assets:
	 * resourceName with _ver, _nor, _tex and _ind, each with the .jet extension. The index count
	 * is the byte length divided by 2, the size of a short.
	 */
	private BaseObject3D FastRead(String resourceName)
    {   		    		
    		BaseObject3D obj = new BaseObject3D();
    		obj.mName=resourceName;
    		obj.mIsContainerOnly = false;
	    		//map the vertex, normal, texture and index buffers from the assets folder
	    		try{
	    		    AssetFileDescriptor ad = getAssets().openFd(resourceName+"_ver.jet");
	    		    FileChannel fc = ad.createInputStream().getChannel();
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
	    		    obj.mNumIndices = (int) ad.getLength() / 2;
	    		    obj.mIndices = obj.bmIndices.asShortBuffer();
	    		    

	    		    }catch(IOException e){
	    		    	// On failure the trace is printed and a partly filled object is returned,
	    		    	// with whichever buffers were mapped before the error.
	    		    	e.printStackTrace();
	    		    }
		    		    		   		 	   		
    		
		return obj;
    }
    
}
