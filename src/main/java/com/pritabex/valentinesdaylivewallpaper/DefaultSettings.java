/*
 * Writes the wallpaper's first-run defaults into SharedPreferences and builds the bitmaps the
 * wallpaper reads from app-private storage: face photos, a recoloured reflection and a heart
 * texture. CommitDefaultSettings is the only public method; it writes the preferences first,
 * because the image steps read colours, fonts, texts and face types back from the same
 * SharedPreferences. Each face image is a 384-pixel square made either from two centred text lines
 * or from a stored photo cut by a mask and framed by a recoloured border, then drawn into one
 * quadrant of the texture. Generated texture and reflection files carry a numeric level suffix
 * kept in preferences, and the files three levels back are deleted.
 */
package com.pritabex.valentinesdaylivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps no state between calls besides the two default colour fields; each call builds, saves and
 * recycles its own bitmaps.
 */
public class DefaultSettings {

	//file names to store images in
	private static final String HEART_TEX_FILE="HeartTex";
	/**
	 * Base names for the texture and reflection PNGs; the image level and ".png" are appended, so
	 * level 2 gives HeartTex2.png and HeartRef2.png.
	 */
	private static final String HEART_REF_FILE="HeartRef";


	/**
	 * Selectors passed to UpdateHeartTex; its switch maps each one to that face's settings keys,
	 * photo file and quadrant offset.
	 */
	private static final int H1F1_PHOTO_REQ2=5;
	private static final int H1F2_PHOTO_REQ2=6;
	private static final int H2F1_PHOTO_REQ2=7;
	private static final int H2F2_PHOTO_REQ2=8;
	/**
	 * Photo files in the app's private files directory, written by SaveBitmapToFile and read back
	 * by name when a face type is not "1".
	 */
	private static final String H1F1_PHOTO_FILE="H1F1Photo.jpg";
	private static final String H1F2_PHOTO_FILE="H1F2Photo.jpg";
	private static final String H2F1_PHOTO_FILE="H2F1Photo.jpg";
	private static final String H2F2_PHOTO_FILE="H2F2Photo.jpg";
	
	//default colors
	private int heartDefaultColor=0xFF75070B;
	/**
	 * Stored as the balloon and background colours; the balloon colour also tints the reflection
	 * and the face borders later in the same run.
	 */
	private int bgDefaultColor=0xFF882424;
	/**
	 * Does nothing unless the float level key is absent. isInitialReset adds the balloon 1 face
	 * settings and photos, and saves the plain heart texture instead of composing faces onto the
	 * half texture.
	 */
	public void CommitDefaultSettings(SharedPreferences sharedPref, Context context, boolean isInitialReset){
		//get the default settings level from preferences
		float lastDefaultSettingLevel=sharedPref.getFloat(context.getString(R.string.Key_Setting_DefaultSettings_Level_Float), -1.0f);

		//if no default settings have been saved yet, load the default values
		if(lastDefaultSettingLevel<0.0f){
			Log.d("DEFAULT","Default Values are set for Valentines day live wallpaper-- ");

			//set the defaults
			//set the last setting version
			sharedPref.edit().putFloat(context.getString(R.string.Key_Setting_DefaultSettings_Level_Float), 1.0f).commit();
			//save the image level count and increment it
			int lastImageLevel=sharedPref.getInt(context.getString(R.string.Key_Setting_DefaultSettings_Image_Level_Int), -1);
			// The local stays -1 after this default is stored, so the increment below turns it
			// into 0; a stored level of 2 would become 3 instead.
			if(lastImageLevel<0){
				//set default value	
				sharedPref.edit().putInt(context.getString(R.string.Key_Setting_DefaultSettings_Image_Level_Int), 0).commit();
			}

			// List-type settings are stored as strings, numeric ones included.
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon_Size), "0.99").commit();
			sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Balloon_Color), heartDefaultColor).commit();
			sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Background_color), bgDefaultColor).commit();
			
			//initial status
			if(isInitialReset){
				// Balloon 1 face settings are set only on an initial reset; otherwise
				// UpdateHeartTex reads whatever is already stored, or its own fallbacks such as
				// type "1" and empty text lines.
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face1_Type), "1").commit();
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face2_Type), "2").commit();

				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face1_Font), "abbeyline.ttf").commit();
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face2_Font), "abbeyline.ttf").commit();
				sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Balloon1_Face1_Text_Colour), Color.WHITE).commit();
				sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Balloon1_Face2_Text_Colour), Color.WHITE).commit();
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face1_Text_line1), "Be My").commit();
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face1_Text_line2), "Valentine").commit();
				sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon1_Face2_Image_Border), "h2.png").commit();
			}

			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face1_Type), "2").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face2_Type), "1").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face1_Font), "abbeyline.ttf").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face2_Font), "abbeyline.ttf").commit();
			sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Balloon2_Face1_Text_Colour), Color.WHITE).commit();
			sharedPref.edit().putInt(context.getString(R.string.Key_Setting_Balloon2_Face2_Text_Colour), Color.WHITE).commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face2_Text_line1), "I Love You").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face2_Text_line2), "Sweet Heart").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Balloon2_Face1_Image_Border), "h10.png").commit();

			
			sharedPref.edit().putBoolean(context.getString(R.string.Key_Setting_Heartbeat_Enble), true).commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Heartbeat_Type), "2").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Heartbeat_Speed), "0.02").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_Heartbeat_Interval), "1530").commit();
			sharedPref.edit().putBoolean(context.getString(R.string.Key_Setting_FlyingObjects_Enble), true).commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_FlyingObjects_Count), "27").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_FlyingObjects_Type), "2").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_FlyingObjects_Scale), "0.18").commit();
			sharedPref.edit().putString(context.getString(R.string.Key_Setting_FlyingObjects_Direction), "-1").commit();
			sharedPref.edit().putBoolean(context.getString(R.string.Key_Setting_Background_Scroll), false).commit();
			
			//set correct image level
			lastImageLevel++;
			//create the default heart files and save
			Bitmap initialBitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.initialimage1);
			Bitmap initialBitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.initialimage2);
			// Decoded in both cases because its config is reused for the mutable texture copy
			// below.
			Bitmap heartTex = BitmapFactory.decodeResource(context.getResources(), R.drawable.hearttex2);
			if(isInitialReset){
				// On an initial reset the plain texture is saved as this level's texture, and
				// balloon 1 gets the first photo on both faces.
				SaveBitmapToFile(context, heartTex,HEART_TEX_FILE+String.valueOf(lastImageLevel)+".png", CompressFormat.PNG);
				SaveBitmapToFile(context, initialBitmap1, H1F1_PHOTO_FILE, CompressFormat.JPEG);
				SaveBitmapToFile(context, initialBitmap1, H1F2_PHOTO_FILE, CompressFormat.JPEG);
			}
			SaveBitmapToFile(context, initialBitmap2, H2F1_PHOTO_FILE, CompressFormat.JPEG);
			SaveBitmapToFile(context, initialBitmap2, H2F2_PHOTO_FILE, CompressFormat.JPEG);

			//ref picture
			int heartColour=sharedPref.getInt(context.getString(R.string.Key_Setting_Balloon_Color), 0x941015FF);
			// The balloon colour was stored above, so heartColour holds heartDefaultColor here.
			Bitmap b=BitmapFactory.decodeResource(context.getResources(), R.drawable.reflection);
			// With search colour 0 and doreplace true, pixels that are exactly transparent black
			// become the heart colour and all others move 72% toward it; a pixel (100,50,50) with
			// heart (117,7,11) becomes (112,19,21) at the heart's alpha.
			b=AddColor(b, 0, heartColour, 0.72f, true);

			SaveBitmapToFile(context, b,HEART_REF_FILE+String.valueOf(lastImageLevel)+".png", CompressFormat.PNG);
			b.recycle();
			initialBitmap1.recycle();
			initialBitmap2.recycle();
			//new heart Texture
			Bitmap b2=BitmapFactory.decodeResource(context.getResources(), R.drawable.hearttex_half);
			// A mutable copy is needed because UpdateTexImage draws onto it through a Canvas;
			// heartTex's config is read here, before heartTex is recycled.
			Bitmap heartTexFinal=b2.copy(heartTex.getConfig(), true);
			heartTex.recycle();
			b2.recycle();
			//update the photos on the heart
			if(!isInitialReset){
				// Only without an initial reset are the balloon 1 faces drawn onto the half
				// texture and saved under this level's texture name; with one, the file saved
				// earlier stays.
				UpdateHeartTex(heartTexFinal,HEART_TEX_FILE+String.valueOf(lastImageLevel)+".png",context,sharedPref);
			}


			heartTexFinal.recycle();

			
			
			

			//update the new value saved
			sharedPref.edit().putInt(context.getString(R.string.Key_Setting_DefaultSettings_Image_Level_Int), lastImageLevel).commit();
			
			//record the update time and delete the older setting files
			sharedPref.edit().putLong(context.getString(R.string.DEFAULT_SETTINGS_LASTUPDATE), System.currentTimeMillis()).commit();
			// Keeps the current level and the two before it: at level 5 the level-2 files are
			// removed, and on a first run the index is -3, which matches no file.
			DeleteOldDefaults(context,lastImageLevel-3);
		}
	}
	/**
	 * Draws both balloon 1 faces into their quadrants before saving, so the PNG holds the composed
	 * texture; the balloon 2 selectors are not passed here.
	 */
	private void UpdateHeartTex(Bitmap tex, String filename, Context con,SharedPreferences sharedPref) {
		UpdateHeartTex(con, tex, H1F1_PHOTO_REQ2, sharedPref);
		UpdateHeartTex(con, tex, H1F2_PHOTO_REQ2, sharedPref);
		SaveBitmapToFile(con, tex,filename, CompressFormat.PNG);
	}
	
	//function to update heart texture
	private void UpdateHeartTex(Context con, Bitmap mainImage, int type, SharedPreferences sharedPref){

		// All four faces' settings are read on every call and the switch keeps one set; the
		// fallbacks here (amazone_bt.ttf, h3.png, type "1", white) apply only to keys never
		// written.
		String imageType="";
		int fontColr=0;
		String textFont="";
		String lineToWrite1="";
		String lineToWrite2="";

		String photoFile="";
		String correctBorder="";
		Bitmap bm=null;

		String H1F1TextFont=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face1_Font),"amazone_bt.ttf");
		String H1F2TextFont=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face2_Font), "amazone_bt.ttf");
		String H2F1TextFont=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face1_Font), "amazone_bt.ttf");
		String H2F2TextFont=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face2_Font), "amazone_bt.ttf");

		int H1F1TextColour=sharedPref.getInt(con.getString(R.string.Key_Setting_Balloon1_Face1_Text_Colour), Color.WHITE);
		int H1F2TextColour=sharedPref.getInt(con.getString(R.string.Key_Setting_Balloon1_Face2_Text_Colour), Color.WHITE);
		int H2F1TextColour=sharedPref.getInt(con.getString(R.string.Key_Setting_Balloon2_Face1_Text_Colour), Color.WHITE);
		int H2F2TextColour=sharedPref.getInt(con.getString(R.string.Key_Setting_Balloon2_Face2_Text_Colour), Color.WHITE);

		String H1F1TextLine1=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face1_Text_line1),"");
		String H1F1TextLine2=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face1_Text_line2), "");
		String H1F2TextLine1=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face2_Text_line1), "");
		String H1F2TextLine2=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face2_Text_line2), "");
		String H2F1TextLine1=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face1_Text_line1), "");
		String H2F1TextLine2=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face1_Text_line2), "");
		String H2F2TextLine1=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face2_Text_line1), "");
		String H2F2TextLine2=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face2_Text_line2), "");


		String H1F1ImageBorder=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face1_Image_Border),"h3.png");
		String H1F2ImageBorder=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face2_Image_Border), "h3.png");
		String H2F1ImageBorder=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face1_Image_Border), "h3.png");
		String H2F2ImageBorder=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face2_Image_Border), "h3.png");

		String H1F1Type=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face1_Type), "1");
		String H1F2Type=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon1_Face2_Type), "1");
		String H2F1Type=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face1_Type), "1");
		String H2F2Type=sharedPref.getString(con.getString(R.string.Key_Setting_Balloon2_Face2_Type), "1");

		int xOffset=0, yOffset=0;


		// Offsets are 512 apart, so a 384-pixel face drawn at 64 or 576 leaves a 64-pixel margin
		// on each side of its 512-pixel cell. An unmatched type leaves imageType empty, which
		// takes the photo branch with an empty file name.
		switch (type) {
		case H1F1_PHOTO_REQ2:
			xOffset=64; yOffset=64;
			imageType=H1F1Type;
			fontColr=H1F1TextColour;
			textFont=H1F1TextFont;
			lineToWrite1=H1F1TextLine1;
			lineToWrite2=H1F1TextLine2;
			photoFile=H1F1_PHOTO_FILE;
			correctBorder=H1F1ImageBorder;
			break;

		case H1F2_PHOTO_REQ2:
			xOffset=576; yOffset=64;
			imageType=H1F2Type;
			fontColr=H1F2TextColour;
			textFont=H1F2TextFont;
			lineToWrite1=H1F2TextLine1;
			lineToWrite2=H1F2TextLine2;
			photoFile=H1F2_PHOTO_FILE;
			correctBorder=H1F2ImageBorder;
			break;
		case H2F1_PHOTO_REQ2:
			xOffset=64; yOffset=576;
			imageType=H2F1Type;
			fontColr=H2F1TextColour;
			textFont=H2F1TextFont;
			lineToWrite1=H2F1TextLine1;
			lineToWrite2=H2F1TextLine2;
			photoFile=H2F1_PHOTO_FILE;
			correctBorder=H2F1ImageBorder;
			break;
		case H2F2_PHOTO_REQ2:
			xOffset=576; yOffset=576;
			imageType=H2F2Type;
			fontColr=H2F2TextColour;
			textFont=H2F2TextFont;
			lineToWrite1=H2F2TextLine1;
			lineToWrite2=H2F2TextLine2;
			photoFile=H2F2_PHOTO_FILE;
			correctBorder=H2F2ImageBorder;
			break;

		default:
			break;
		}

		Bitmap customImage;
		// Type "1" renders the two text lines; any other value loads the stored photo and frames
		// it.
		if(imageType.equals("1")){
			customImage=LoadBitmapWithText(con,fontColr, textFont,new String[]{lineToWrite1,lineToWrite2});
		}else{
			//get the file and then add the border
			bm = BitmapFactory.decodeFile(con.getFilesDir().getAbsolutePath()+"/"+photoFile);
			// CreateImageTypeBitmap recycles bm itself once drawn, which is why bm is tested with
			// isRecycled before the final recycle.
			customImage=CreateImageTypeBitmap(con,bm, correctBorder, sharedPref);
		}

		UpdateTexImage(mainImage, xOffset, yOffset, customImage);
		customImage.recycle();
		//if bm has been used but not recycled
		if(bm!=null&&!bm.isRecycled())
			bm.recycle();
	}
	//draw the bitmap onto the main texture at the given offset
	private void UpdateTexImage(Bitmap mainImage, int xOffset, int yOffset ,Bitmap bitmap) {
		// Creating a Canvas on an immutable bitmap throws; the error is only printed and mainImage
		// is left unchanged.
		try{
			Canvas canvas=new Canvas(mainImage);
			canvas.drawBitmap(bitmap, xOffset, yOffset, null);
		}catch(Exception e){			
			e.printStackTrace();
		}
	}
	/**
	 * The photo is drawn unscaled at (64,64) and recycled, pixels under the mask asset are
	 * cleared, and the recoloured border asset is drawn over the result. Any exception is printed
	 * and the partly built bitmap is returned.
	 */
	private Bitmap CreateImageTypeBitmap(Context con, Bitmap bitmap,String borderImageFile, SharedPreferences sharedPref){
		int tSize=384;
		Bitmap tempBitmap = Bitmap.createBitmap(tSize, tSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);
		tempBitmap.eraseColor(Color.TRANSPARENT);//reset transparent color
		try {
			canvas.drawBitmap(bitmap,64,64, null);
			bitmap.recycle();
			//first make the alpha 
			InputStream is=con.getResources().getAssets().open("h"+borderImageFile);
			// The mask asset name is the border name with an "h" prefix, so border h2.png uses
			// mask hh2.png.
			Bitmap b=BitmapFactory.decodeStream(is);  
			is.close();
			// copyAlpha recycles the old tempBitmap and returns a new one, so the first canvas is
			// stale and canvas2 is made on the new bitmap.
			tempBitmap=copyAlpha(b,tempBitmap);
			b.recycle();	
			Canvas canvas2 = new Canvas(tempBitmap);

			is=con.getResources().getAssets().open(borderImageFile);
			b=BitmapFactory.decodeStream(is); 
			is.close();
			int heartColour=sharedPref.getInt(con.getString(R.string.Key_Setting_Balloon_Color), 0xFFC2080F);

			// Search colour 0 with doreplace false leaves pixels that are exactly transparent
			// black as they are and tints all the others.
			b=ModifyBorderColor(b,0 , heartColour, 0.63f, false);
			canvas2.drawBitmap(b, 0, 0, null);
			b.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return tempBitmap;	
	}
	/**
	 * Clears each target pixel whose mask pixel holds any value other than 0, so only exactly
	 * transparent-black mask pixels let the target show. Both arrays are sized from the mask and
	 * share the index i, so the two bitmaps are assumed to be the same size. toBitmap is recycled
	 * and a new mutable bitmap returned, so callers must drop their old reference.
	 */
	private Bitmap copyAlpha(Bitmap fromBitmap, Bitmap toBitmap){	   
		//gets the pixels as array
		int[] frompixels=new int[fromBitmap.getHeight()*fromBitmap.getWidth()];
		int[] topixels=new int[fromBitmap.getHeight()*fromBitmap.getWidth()];
		fromBitmap.getPixels(frompixels, 0, fromBitmap.getWidth(), 0, 0, fromBitmap.getWidth(), fromBitmap.getHeight());	
		toBitmap.getPixels(topixels, 0, toBitmap.getWidth(), 0, 0, toBitmap.getWidth(), toBitmap.getHeight());
		for(int i=0; i< fromBitmap.getHeight()*fromBitmap.getWidth(); i++){
			if(!(frompixels[i]==0)){
				topixels[i]=Color.TRANSPARENT;
			}
		}
		Bitmap b=toBitmap.copy(toBitmap.getConfig(), true);
		b.setPixels(topixels, 0, toBitmap.getWidth(), 0, 0, toBitmap.getWidth(), toBitmap.getHeight());
		toBitmap.recycle();
		return b;

	}
	//this method to modify border color but leave the inner most color changes
	private Bitmap ModifyBorderColor(Bitmap b, int searchColour, int replaceColour, float intensity, boolean doreplace){
		// seq ranks the replacement colour's channels from largest to smallest, with ties going to
		// the first test that matches, so it always ends up as one of six orders and each order
		// has a branch below.
		String seq="";
		
		int B1=(replaceColour ) & 0xFF;
		int G1=(replaceColour>>8 ) & 0xFF;;
		int R1=(replaceColour>>16 ) & 0xFF;;
		int A1=(replaceColour>>24 ) & 0xFF;
		
		float Rfact=R1/255f;
		float Gfact=G1/255f;
		float Bfact=B1/255f;
		
		if(R1==Math.max(Math.max(R1, G1), B1)){ //R
			
			seq+="r";
			if(G1==Math.max(G1, B1)){ 
				///r,g,b
				seq+="gb";
			}
			else{
				//r,b,g
				seq+="bg";
		}
		}
		else if (G1==Math.max(Math.max(R1, G1), B1)){ //G
			seq+="g";
			if(R1==Math.max(R1, B1)){
				//g,r,b
				seq+="rb";				
			}
			else{
				//g,b,r
				seq+="br";
			}

		}
		else if(B1==Math.max(Math.max(R1, G1), B1)){ //B
			seq+="b";
			if(G1==Math.max(R1, G1)){
				//b,g,r
				seq+="gr";
			}
			else{
				//b,r,g
				seq+="rg";
			}

		}
	
		
		int[] allpixels = new int[ b.getHeight()*b.getWidth()];
		b.getPixels(allpixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());

		// Each non-search pixel's channels are multiplied by replacement channels scaled to 0..1,
		// paired as seq selects, and alpha becomes the replacement alpha, so a non-zero but fully
		// transparent pixel turns opaque. For the default heart 0xFF75070B the channels are
		// (117,7,11), seq is rbg, and a white pixel becomes (117,7,11) at alpha 255.
		for(int i =0; i<b.getHeight()*b.getWidth(); i++){

			if(allpixels[i]==searchColour && doreplace==true){
				allpixels[i]=replaceColour;	
			}	
			else if (allpixels[i]!=searchColour){
				int B=(allpixels[i] ) & 0xFF;
				int G=(allpixels[i]>>8 ) & 0xFF;
				int R=(allpixels[i]>>16 ) & 0xFF;
				if(seq.equals("rgb")){
					// In the rgb order, which also covers three equal channels, source blue feeds
					// green and source green feeds blue.
					allpixels[i]=Color.argb((A1), (int) (R*Rfact), (int) (B*Gfact), (int) (G*Bfact));
				}else if(seq.equals("rbg")){
					allpixels[i]=Color.argb((A1), (int) (R*Rfact), (int) (G*Gfact), (int) (B*Bfact));
				}else if(seq.equals("brg")){
					allpixels[i]=Color.argb((A1), (int) (B*Rfact), (int) (G*Gfact), (int) (R*Bfact));		
				}else if(seq.equals("bgr")){
					allpixels[i]=Color.argb((A1), (int) (B*Rfact), (int) (R*Gfact), (int) (G*Bfact));								
				}else if(seq.equals("gbr")){
					allpixels[i]=Color.argb((A1), (int) (G*Rfact), (int) (R*Gfact), (int) (B*Bfact));	
				}else if(seq.equals("grb")){
					allpixels[i]=Color.argb((A1), (int) (G*Rfact), (int) (B*Gfact), (int) (R*Bfact));
				}
			}
		}
		// The input is recycled after its mutable copy is filled, so callers must use only the
		// returned bitmap.
		Bitmap res = b.copy(b.getConfig(),true);
		res.setPixels(allpixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		b.recycle();
		return res;
	}
	/**
	 * Expects texts to hold at least two lines. Each line gets its own size and is centred
	 * horizontally, with baselines at y 160 and 240. An empty line measures 0 wide, so it gets
	 * size 54 and nothing is drawn.
	 */
	private Bitmap LoadBitmapWithText(Context con, int textColour, String textFont, String[] texts){
		//create the bitmap of default size
		int totalsize=384;
		Bitmap bitmap = Bitmap.createBitmap(totalsize, totalsize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.TRANSPARENT);//reset transparent color
		canvas.drawColor(Color.TRANSPARENT);
		//load the custom font file
		Typeface tf = Typeface.createFromAsset(con.getAssets(),textFont); 
		//set the paint for bitmaps
		Paint textPaint= new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(tf);
		textPaint.setColor(textColour);
		
		int yOffset1=160, yOffset2=240;
		int xOffSet1=54, xOffSet2=72; 
		textPaint.setTextSize(GetFontSize(textPaint,texts[0],xOffSet1,totalsize));
		// Centring: with a measured width of 200, x = 192 - 100 = 92; the initial xOffSet values
		// only set the width limits passed to GetFontSize.
		xOffSet1=(int) (totalsize/2-textPaint.measureText(texts[0])/2);		
		canvas.drawText(texts[0], xOffSet1,  yOffset1, textPaint);

		textPaint.setTextSize(GetFontSize(textPaint,texts[1],xOffSet2,totalsize));
		xOffSet2=(int) (totalsize/2-textPaint.measureText(texts[1])/2);		
		canvas.drawText(texts[1], xOffSet2, yOffset2, textPaint);
		return bitmap;
	}
	/**
	 * Leaves textPaint at the last size it tried, so the caller must apply the returned size, as
	 * LoadBitmapWithText does.
	 */
	private int GetFontSize(Paint textPaint, String str, int xoffset, int totalsize){
		int size_limit_x=totalsize-2*xoffset;
		int max=54;
		int min=27;
		int curr=max;

		// Sizes 27 to 53 are tried in order. The size just below the first one at which the text
		// is wider than the limit is returned, and 27 if 27 is already wider. If no size is wider,
		// 54 is returned. With totalsize 384, xoffset 54 gives a limit of 276 and xoffset 72
		// gives 240.
		for( int i=min;i<max;i++){
			//set the size
			textPaint.setTextSize(i);
			//get the size of the text
			if(textPaint.measureText(str)>size_limit_x){
				curr=Math.max(min, i-1);
				break;
			}
		}
		return curr;
	}
	/**
	 * Removes one level's reference and texture PNGs from the private files directory; files that
	 * are absent are skipped.
	 */
	private void DeleteOldDefaults(Context contxt, int index){
		File f = new File(contxt.getFilesDir().getAbsolutePath()+"/"+HEART_REF_FILE+String.valueOf(index)+".png");
		if(f.exists()){
			f.delete();
		}
		f = new File(contxt.getFilesDir().getAbsolutePath()+"/"+HEART_TEX_FILE+String.valueOf(index)+".png");
		if(f.exists()){
			f.delete();
		}
	}
	/**
	 * Pixels equal to searchColour become replaceColour when doreplace is true and stay as they
	 * are otherwise. All other pixels are blended channel by channel, intensity parts replacement
	 * to 1 - intensity parts source, truncated, and take the replacement alpha. The input is
	 * recycled and a new mutable bitmap returned.
	 */
	private Bitmap AddColor(Bitmap b, int searchColour, int replaceColour, float intensity, boolean doreplace){
		int[] allpixels = new int[ b.getHeight()*b.getWidth()];
		b.getPixels(allpixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());

		for(int i =0; i<b.getHeight()*b.getWidth(); i++){

			if(allpixels[i]==searchColour && doreplace==true){
				allpixels[i]=replaceColour;	
			}	
			else if (allpixels[i]!=searchColour){

				int B1=(replaceColour ) & 0xFF;
				int G1=(replaceColour>>8 ) & 0xFF;;
				int R1=(replaceColour>>16 ) & 0xFF;;
				int A1=(replaceColour>>24 ) & 0xFF;

				int B=(allpixels[i] ) & 0xFF;
				int G=(allpixels[i]>>8 ) & 0xFF;
				int R=(allpixels[i]>>16 ) & 0xFF;
				allpixels[i]=Color.argb((A1), (int) (R*(1-intensity)+R1*(intensity)), (int) (G*(1-intensity)+G1*(intensity)), (int) (B*(1-intensity)+B1*intensity));


			}
		}
		Bitmap res = b.copy(b.getConfig(),true);
		res.setPixels(allpixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		b.recycle();
		return res;
	}
	
	/**
	 * Overwrites the named file in the app's private files directory, the same place the
	 * getFilesDir() paths read from; quality 100 matters only for JPEG, and errors are printed,
	 * not thrown.
	 */
	private void SaveBitmapToFile(Context context, Bitmap bitmap, String filename, CompressFormat format){
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			bitmap.compress(format, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void WriteTempBitmapToSDCard(Bitmap bitmap, String filename, CompressFormat format){
		// The ValentinesDayLiveWallpaper folder under external storage is not created here, and
		// any error during the write is dropped without a trace.
		File f = new File(Environment.getExternalStorageDirectory()+"/ValentinesDayLiveWallpaper", filename);

		try 
		{
			FileOutputStream outStream = new FileOutputStream(f);        
			bitmap.compress(format, 100, outStream);        
			outStream.flush();
			outStream.close();
		}
		catch (Exception e) 
		{ 
		}
	}
}
