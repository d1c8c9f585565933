/*
 * Renders an animated live-wallpaper scene with three background strips, two heart balloons that
 * swing and beat, and a set of falling textured planes, all configured from SharedPreferences. The
 * constructor builds the swing-stage tables. onSurfaceCreated reads the settings, loads the
 * geometry and textures, and adds the background and balloons as children. onSurfaceChanged lays
 * the scene out for the current orientation and adds the falling objects once per surface.
 * onDrawFrame then advances every animation. The animations share wall-clock timestamps, and the
 * frame-time multiplier computed at the top of each frame feeds the falling objects.
 */
package com.pritabex.valentinesdaylivewallpaper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rajawali.BaseObject3D;
import rajawali.lights.DirectionalLight;
import rajawali.materials.BackGroundMaterial;
import rajawali.materials.CubeMapMaterial;
import rajawali.primitives.FallingObj;
import rajawali.renderer.RajawaliRenderer;

public class ValentinesDayRender extends RajawaliRenderer {

	/**
	 * Counts onSurfaceChanged calls since the last onSurfaceCreated, so the falling objects are
	 * created only on the first call after each surface creation.
	 */
	int onSurfaceChangedCallCount = 0;

	BaseObject3D objBg_bottom;
	BaseObject3D objBg_middle;
	BaseObject3D objBg_top;
	BackGroundMaterial bgMat_top;
	BackGroundMaterial bgMat_middle;
	BackGroundMaterial bgMat_bottom;

	/**
	 * Each background strip is this fraction of the scaled frustum width (or height in portrait)
	 * tall; the shift of 1 - 0.27 = 0.73 places the top and bottom strips at plus and minus 0.73
	 * of the frustum extent.
	 */
	float backgroundHeightFactor = 0.27f;
	float backgroundHeightShift = 1 - backgroundHeightFactor;

	private float xOffsetActualLocal = 0.5f;
	/**
	 * Scales the stored x offset. The default offset is -0.5 * 12 + 12 * 0.5 = 0, and scroll
	 * deltas are divided by 24.
	 */
	private float xOffsetFactor = 12.0f;

	private boolean isRendererNew = false;

	/**
	 * Ratio of the last frame's duration to 30 ms. For example, a 37 ms frame gives about 1.23,
	 * which AnimateFallingObj passes on so movement follows real time rather than frame count.
	 */
	private float timeIntervalMultiplier = 1f;

	private long previousOnDrawTime = 0;

	float previousXOffset = 0.0f;

	private int retryCount = 0;
	private int retryCountRef = 0;

	private String HEART_TEX_FILE_INITIAL = "HeartTex";
	private String HEART_REF_FILE_INITIAL = "HeartRef";

	private String HEART_TEX_FILE = HEART_TEX_FILE_INITIAL;
	private String HEART_REF_FILE = HEART_REF_FILE_INITIAL;

	private float heartNormalScale_land = 2.43f;
	private float heartBeatScale_land = 2.54f;

	private float heartNormalScale_port = 1.71f;
	private float heartBeatScale_port = 1.8f;

	/**
	 * Scale added or removed per frame during a beat. onSurfaceCreated overwrites it from the
	 * heartbeat-speed setting when heartbeats are enabled.
	 */
	private float heartbeatStep = 0.02f;
	int rightHeartbeatDelay = 300;
	/**
	 * Milliseconds a beat keeps growing before it shrinks again. onSurfaceCreated recomputes it as
	 * 30 * (0.1 / step), which is 150 for the default step 0.02.
	 */
	int heartbeatinterval = 153;
	/**
	 * Minimum milliseconds between the start of one beat and the next, per balloon. When
	 * heartbeats are enabled it is read from settings.
	 */
	int gapBetweenEachHB = 3000;
	/**
	 * True while the left balloon is shrinking back to, or resting at, its normal scale; false
	 * while a beat is growing it.
	 */
	boolean isHeartBeatNormal_LH = true;
	long lastheartbeattime_LH = 0;

	boolean isHeartBeatNormal_RH = true;
	long lastheartbeattime_RH = 0;

	BaseObject3D balloonRH;
	BaseObject3D balloonLH;

	DirectionalLight heartDiffuseLight = new DirectionalLight(0, 0, 0);

	/**
	 * Set in onSurfaceChanged from width > height, so a square surface counts as portrait. It
	 * selects scales, positions and background sizing.
	 */
	private boolean isRotaionModeLandScape = true;

	private long fpsPeriod = 1000;
	private long fpsCount = 0;
	private long lastRecordedfps = 0;

	/**
	 * Camera distance on Z. It is also multiplied into the frustum values to size the background
	 * and passed to every falling object.
	 */
	private float camZ = 10;

	/**
	 * One swing keyframe. totalAnimationTime is in seconds, and the final values are the pose
	 * reached at the end of the stage. Only rotationYFinal varies in the tables built here.
	 */
	public class AnimationStageParams {
		public float totalAnimationTime;
		public float rotationXFinal;
		public float rotationYFinal;
		public float rotationZFinal;
		public float moveXFinal;
		public float moveYFinal;
		public float moveZFinal;

		AnimationStageParams(float totalTime, float rotX, float rotY,
				float rotZ, float moveX, float moveY, float moveZ) {
			totalAnimationTime = totalTime;
			rotationXFinal = rotX;
			rotationYFinal = rotY;
			rotationZFinal = rotZ;
			moveXFinal = moveX;
			moveYFinal = moveY;
			moveZFinal = moveZ;
		}
	}

	/**
	 * Both lists hold nine stages. Stage indices are wrapped using the left list's size and then
	 * used on the right list too, so the two sizes must stay equal.
	 */
	private ArrayList<AnimationStageParams> stageParamsHeartLeft = new ArrayList<AnimationStageParams>();
	private ArrayList<AnimationStageParams> stageParamsHeartRight = new ArrayList<AnimationStageParams>();

	private long startAnimationTime = 0;
	private int animationStage = 0;

	/**
	 * Holds the single bitmap passed to addCubemapTextures for the balloon's reflection map.
	 */
	Bitmap[] cubemappingtextures = new Bitmap[1];

	Context conTxt;

	/**
	 * inObj1 becomes the right balloon and inObj2 the left. Each must have a child at index 0,
	 * because shaders, textures and the inner offset are all applied to that child. isRendererNew
	 * makes the first onSurfaceCreated reset the stored x offset.
	 */
	public ValentinesDayRender(Context context,
			BaseObject3D inObj1, BaseObject3D inObj2) {
		super(context);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		conTxt = context;
		balloonRH = inObj1;
		balloonLH = inObj2;
		setFrameRate(27);

		InitializeHeartAnimation();
		isRendererNew = true;
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		super.onDrawFrame(glUnused);
		// Uses the timestamp left by the previous frame. That timestamp is set again at the end of
		// this method, so the work done in between is not counted in the next interval.
		timeIntervalMultiplier = (System.currentTimeMillis() - previousOnDrawTime) / 30f;
		AnimateBG();
		AnimateHeartBalloon();
		HeartBeatAnimation();
		AnimateFallingObj();
		previousOnDrawTime = System.currentTimeMillis();
	}

	/**
	 * Scroll Background using xOffsetShift
	 */
	private void AnimateBG() {
		// The x offset comes from shared preferences, not from a field. Each frame passes only the
		// change since the last frame, (previous - current) / 24, to all three layers. For
		// example, moving from 0 to 6 gives -0.25. previousXOffset is updated only while scrolling
		// is enabled.
		boolean needToScroll = sharedPref.getBoolean(
				conTxt.getString(R.string.Key_Setting_Background_Scroll),
				false);

		if (needToScroll) {
			// The default expression evaluates to 0, the centred offset also written by
			// onSurfaceCreated.
			float xOffsetActual = sharedPref.getFloat(
					conTxt.getString(R.string.Key_Xoffset_Pref), -0.5f
							* xOffsetFactor + (xOffsetFactor * 0.5f));
			bgMat_bottom.setXOffsetShift((previousXOffset - xOffsetActual)
					/ (xOffsetFactor * 2));
			bgMat_middle.setXOffsetShift((previousXOffset - xOffsetActual)
					/ (xOffsetFactor * 2));
			bgMat_top.setXOffsetShift((previousXOffset - xOffsetActual)
					/ (xOffsetFactor * 2));
			previousXOffset = xOffsetActual;
		}
	}

	/**
	 * Move every falling object to its next position
	 */
	private void AnimateFallingObj() {
		// Walks every scene child and advances only those whose runtime class is exactly
		// FallingObj; subclasses would not match the equals test.
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.get(i).getClass().equals(FallingObj.class)) {
				FallingObj fo = (FallingObj) mChildren.get(i);
				fo.ShiftNext(timeIntervalMultiplier);
			}
		}
	}

	/**
	 * Initialize Flying object based on settings
	 */
	private void InitializeFallingHeart() {
		// The count, direction, type and scale settings are stored as strings and parsed here. A
		// non-numeric value throws NumberFormatException.
		int numberOfFlyingObjects = Integer.parseInt(sharedPref.getString(
				conTxt.getString(R.string.Key_Setting_FlyingObjects_Count),
				"10"));
		int flyingObjects_Direction = Integer.parseInt(sharedPref.getString(
				conTxt.getString(R.string.Key_Setting_FlyingObjects_Direction),
				"1"));
		boolean flyingObjectsEnabled = sharedPref.getBoolean(
				conTxt.getString(R.string.Key_Setting_FlyingObjects_Enble),
				true);
		int flyingObjectsType = Integer.parseInt(sharedPref
				.getString(
						conTxt.getString(R.string.Key_Setting_FlyingObjects_Type),
						"1"));
		float flyingObjectsScale = Float.parseFloat(sharedPref.getString(
				conTxt.getString(R.string.Key_Setting_FlyingObjects_Scale),
				"0.125"));

		if (flyingObjectsEnabled) {

			// One material and texture is shared by every falling object created below. It uses
			// the same red light as the balloons, so changing that light affects both.
			final BackGroundMaterial mat = new BackGroundMaterial();
			mat.setLight(heartDiffuseLight);
			
			if (flyingObjectsType == 11) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying11)));
			}
			if (flyingObjectsType == 12) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying12)));
			}
			if (flyingObjectsType == 13) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying13)));
			}
			if (flyingObjectsType == 14) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying14)));
			}
			if (flyingObjectsType == 15) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying15)));
			}
			if (flyingObjectsType == 16) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying16)));
			}
			if (flyingObjectsType == 17) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying17)));
			}
			if (flyingObjectsType == 18) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying18)));
			}
			if (flyingObjectsType == 19) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying19)));
			}
			if (flyingObjectsType == 20) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying20)));
			}
			if (flyingObjectsType == 21) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying21)));
			}
			if (flyingObjectsType == 22) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying22)));
			}
			if (flyingObjectsType == 7) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying7)));
			}
			if (flyingObjectsType == 6) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying6)));
			}
			// The type picks a drawable resource. The default type "1", or any value not otherwise
			// matched, reaches the final else and uses flying1.
			if (flyingObjectsType == 5) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying5)));
			} else if (flyingObjectsType == 4) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying4)));
			} else if (flyingObjectsType == 3) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying3)));
			} else if (flyingObjectsType == 2) {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying2)));
			} else {
				mat.addTexture(mTextureManager.addTexture(BitmapFactory
						.decodeResource(conTxt.getResources(),
								R.drawable.flying1)));
			}

			// A count of zero or less creates no objects. Each FallingObj receives the camera
			// distance and frustum so it can place itself within the view.
			for (int i = 0; i < numberOfFlyingObjects; i++) {
				final FallingObj fo = new FallingObj(flyingObjects_Direction,
						camZ, frustumH, frustumW, flyingObjectsScale);
				// Loads the shared rectangle mesh straight into the FallingObj rather than into a
				// new object, so each plane owns its own buffers.
				FastRead("rectplane", fo);
				fo.setTransparent(true);
				fo.setShader(mat);
				addChild(fo);
			}
		}

	}

	/**
	 * Animation Method to show little Heart beat
	 */
	private void HeartBeatAnimation() {
		// Left and right run the same four-step state machine: start a beat once the gap has
		// passed, grow by step per frame until the beat scale, switch back after heartbeatinterval
		// ms, then shrink by step until the normal scale. The last growth step can overshoot the
		// limit by up to one step. For example, at balloon size 0.99 in landscape the scale moves
		// from 2.4057 to about 2.5146 in six steps of 0.02.
		if ((System.currentTimeMillis() - lastheartbeattime_LH) > gapBetweenEachHB
				&& isHeartBeatNormal_LH) {
			isHeartBeatNormal_LH = false;
			lastheartbeattime_LH = System.currentTimeMillis();
		}

		// getScaleZ serves as the current uniform scale because setScale with one argument is used
		// for every change.
		if(!isHeartBeatNormal_LH && (
				(isRotaionModeLandScape && balloonLH.getScaleZ() < heartBeatScale_land)
				|| (!isRotaionModeLandScape && balloonLH.getScaleZ() < heartBeatScale_port))
				)
		{
			balloonLH.setScale(balloonLH.getScaleZ() + heartbeatStep);
		}

		// Returns to the shrinking phase purely on elapsed time, even if growth stopped early at
		// the beat scale.
		if(!isHeartBeatNormal_LH
				&& (System.currentTimeMillis() - lastheartbeattime_LH - heartbeatinterval) > 0)
		{
			isHeartBeatNormal_LH = true;
		}

		if(isHeartBeatNormal_LH
				&& (
					(isRotaionModeLandScape && balloonLH.getScaleZ() > heartNormalScale_land)
					|| (!isRotaionModeLandScape && balloonLH.getScaleZ() > heartNormalScale_port)))
		{
			balloonLH.setScale(balloonLH.getScaleZ() - heartbeatStep);
		}

		// Right hand code
		if ((System.currentTimeMillis() - lastheartbeattime_RH) > gapBetweenEachHB
				&& isHeartBeatNormal_RH) {
			isHeartBeatNormal_RH = false;
			lastheartbeattime_RH = System.currentTimeMillis();
		}

		if(!isHeartBeatNormal_RH && (
				(isRotaionModeLandScape && balloonRH.getScaleZ() < heartBeatScale_land)
				|| (!isRotaionModeLandScape && balloonRH.getScaleZ() < heartBeatScale_port))
				)
		{
			balloonRH.setScale(balloonRH.getScaleZ() + heartbeatStep);
		}

		if(!isHeartBeatNormal_RH
				&& (System.currentTimeMillis() - lastheartbeattime_RH - heartbeatinterval) > 0)
		{
			isHeartBeatNormal_RH = true;
		}

		if(isHeartBeatNormal_RH
				&& (
					(isRotaionModeLandScape && balloonRH.getScaleZ() > heartNormalScale_land)
					|| (!isRotaionModeLandScape && balloonRH.getScaleZ() > heartNormalScale_port)))
		{
			balloonRH.setScale(balloonRH.getScaleZ() - heartbeatStep);
		}
	}

	/**
	 * Wraps to 0 after the last stage, using the left list's size for both sides.
	 */
	private int getNextAnimationStage() {
		int tempAnimationStage = animationStage + 1;
		if (tempAnimationStage >= stageParamsHeartLeft.size()) {
			tempAnimationStage = 0;
		}
		return tempAnimationStage;
	}

	/**
	 * Stage 0 wraps back to the last stage, index 8. That stage ends at the same Y rotation, 110,
	 * as stage 0, so the loop has no jump.
	 */
	private int getPrevAnimationStage() {
		int tempAnimationStage = animationStage - 1;
		if (tempAnimationStage < 0) {
			tempAnimationStage = stageParamsHeartLeft.size() - 1;
		}
		return tempAnimationStage;
	}

	private void AnimateHeartBalloon() {
		// Continuous swinging movement
		float currentAnimationTimeLength = stageParamsHeartLeft
				.get(animationStage).totalAnimationTime * 1000;
		// Stage lengths are in seconds, so they are converted to ms. Once the elapsed time exceeds
		// the current stage, the clock restarts and the next stage begins. The full cycle lasts
		// 0.1 + 3 + 2 + 4 + 2 + 3 + 1 + 2 + 3 = 20.1 s.
		if (currentAnimationTimeLength < System.currentTimeMillis()
				- startAnimationTime) {
			startAnimationTime = System.currentTimeMillis();
			animationStage = getNextAnimationStage();
		}

		AnimationStageParams currAnimStageHL = stageParamsHeartLeft
				.get(animationStage);
		AnimationStageParams currAnimStageHR = stageParamsHeartRight
				.get(animationStage);
		AnimationStageParams prevAnimStageHL = stageParamsHeartLeft
				.get(getPrevAnimationStage());
		AnimationStageParams prevAnimStageHR = stageParamsHeartRight
				.get(getPrevAnimationStage());

		long currentAnimationTimeLapsed = System.currentTimeMillis()
				- startAnimationTime;
		// Linear blend from the previous stage's end pose to the current stage's. For example, in
		// stage 1 (3 s, Y 280, previous Y 110), after 1.5 s the fraction is 0.5 and the left
		// balloon's Y rotation is 195.
		float timeLapseFraction = currentAnimationTimeLapsed
				/ currentAnimationTimeLength;

		balloonLH.setRotX(currAnimStageHL.rotationXFinal * timeLapseFraction
				+ prevAnimStageHL.rotationXFinal * (1 - timeLapseFraction));
		balloonLH.setRotY(currAnimStageHL.rotationYFinal * timeLapseFraction
				+ prevAnimStageHL.rotationYFinal * (1 - timeLapseFraction));
		balloonLH.setRotZ(currAnimStageHL.rotationZFinal * timeLapseFraction
				+ prevAnimStageHL.rotationZFinal * (1 - timeLapseFraction));
		balloonRH.setRotX(currAnimStageHR.rotationXFinal * timeLapseFraction
				+ prevAnimStageHR.rotationXFinal * (1 - timeLapseFraction));
		balloonRH.setRotY(currAnimStageHR.rotationYFinal * timeLapseFraction
				+ prevAnimStageHR.rotationYFinal * (1 - timeLapseFraction));
		balloonRH.setRotZ(currAnimStageHR.rotationZFinal * timeLapseFraction
				+ prevAnimStageHR.rotationZFinal * (1 - timeLapseFraction));

		
		float scale = Float.parseFloat(sharedPref.getString(
				conTxt.getString(R.string.Key_Setting_Balloon_Size),
				"0.99"));

		// Positions are recomputed every frame from the balloon-size setting and the stored x
		// offset. This overrides the positions set in InitializeBalloonBasedOnSettings, including
		// its Z of 1 in portrait.
		float xOffsetActual = sharedPref.getFloat(
				conTxt.getString(R.string.Key_Xoffset_Pref), -0.5f
						* xOffsetFactor + (xOffsetFactor * 0.5f));

		// Landscape follows the full offset and portrait half of it. For example, at size 0.99 and
		// offset 0 in landscape, the right balloon sits at (1.98, -1.98, 1).
		if (isRotaionModeLandScape) 
		{
			balloonRH.setPosition(2f * scale + xOffsetActual, -2f * scale, 1);
			balloonLH.setPosition(-2f * scale + xOffsetActual, -2f * scale, 1);
		} else 
		{
			balloonRH.setPosition(0.81f * scale + (xOffsetActual / 2f), -2.5f
					* scale, 0.25f);
			balloonLH.setPosition(-0.81f * scale + (xOffsetActual / 2f), -0.5f
					* scale, 1.75f);
		}
	}

	/**
	 * Record and Print FPS
	 */
	private void RecordFPS() {
		// Counts frames and, once more than fpsPeriod ms have passed, logs the count plus the
		// current frame and starts again from 0.
		if ((System.currentTimeMillis() - lastRecordedfps) > fpsPeriod) {
			lastRecordedfps = System.currentTimeMillis();
			Log.d("VAL", "FPS = " + String.valueOf(fpsCount + 1));
			// record FPS per second
			fpsCount = 0;
		} else {
			fpsCount = fpsCount + 1;
		}
	}

	/**
	 * The arguments are duration in seconds, then final X, Y and Z rotation, then X, Y and Z
	 * movement. All stages leave X and Z rotation and movement at 0.
	 */
	private void InitializeHeartAnimation() {
		stageParamsHeartLeft.add(new AnimationStageParams(0.1f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(3.0f, 0.0f, 280.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(2.0f, 0.0f, 250.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(4.0f, 0.0f, 430.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(2.0f, 0.0f, 270.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(3.0f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(1.0f, 0.0f, 180.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(2.0f, 0.0f, 260.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartLeft.add(new AnimationStageParams(3.0f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));

		stageParamsHeartRight.add(new AnimationStageParams(0.1f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(3.0f, 0.0f, 200.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(2.0f, 0.0f, 150.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(4.0f, 0.0f, 70.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(2.0f, 0.0f, 190.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(3.0f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(1.0f, 0.0f, 260.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(2.0f, 0.0f, 240.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
		stageParamsHeartRight.add(new AnimationStageParams(3.0f, 0.0f, 110.0f,
				0.0f, 0.0f, 0.0f, 0.0f));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		onSurfaceChangedCallCount++;
		super.onSurfaceChanged(gl, width, height);
		// Orientation is decided before the layout calls because all three branch on it.
		if (width > height) {
			isRotaionModeLandScape = true;
		} else {
			isRotaionModeLandScape = false;
		}
		// Needs the background objects that loadBackGround creates in onSurfaceCreated, which runs
		// before this method.
		SetBackgroundSettings();
		InitializeBalloonBasedOnSettings();
		// Rotations resize the existing scene, and the falling objects are added only on the first
		// call after each surface creation.
		if (onSurfaceChangedCallCount <= 1) {
			InitializeFallingHeart();
		}
	}

	/**
	 * Clears the loaded flags on the object and its direct children, one level deep, so the
	 * renderer treats their geometry as not yet loaded after a surface is created again.
	 */
	private void ResetUploadedIndex(BaseObject3D obj) {
		SetParamsForReUpload(obj);
		for (int i = 0; i < obj.mChildren.size(); i++) {
			SetParamsForReUpload(obj.getChildAt(i));
		}
	}

	private void SetParamsForReUpload(BaseObject3D obj) {
		obj.mIndicesLoaded = false;
		obj.mVerticesLoaded = false;
		obj.mNormalsLoaded = false;
		obj.mTextureCoordsLoaded = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int imageIndex = sharedPref.getInt(conTxt.getString(
				R.string.Key_Setting_DefaultSettings_Image_Level_Int), 0);
		// The chosen image index is put into the file names. For example, index 2 gives
		// HeartRef2.png and HeartTex2.png in the app's files directory.
		HEART_REF_FILE = HEART_REF_FILE_INITIAL + String.valueOf(imageIndex)
				+ ".png";
		HEART_TEX_FILE = HEART_TEX_FILE_INITIAL + String.valueOf(imageIndex)
				+ ".png";

		defaultBackGround = sharedPref.getInt(
				conTxt.getString(R.string.Key_Setting_Background_color),
				-9107701);

		// Set before any frame runs, so the first frame's interval starts at surface creation
		// instead of 0, which would produce an enormous multiplier.
		previousOnDrawTime = System.currentTimeMillis();

		super.onSurfaceCreated(gl, config);
		// Counting restarts here, so only the first onSurfaceChanged after each surface creation
		// adds the falling objects. Later calls, such as on rotation, lay out the rest again for
		// the new size and orientation.
		onSurfaceChangedCallCount = 0;
		ResetUploadedIndex(balloonLH);
		ResetUploadedIndex(balloonRH);
		// The JUST_FINISHED_SETTINGS flag counts as true when it is absent. Either case stores the
		// centred offset, (-6) + 6 = 0. The flag is then cleared, so later surface recreations
		// keep the stored offset.
		if (isRendererNew
				|| sharedPref.getBoolean("JUST_FINISHED_SETTINGS", true)) {
			xOffsetActualLocal = (-0.5f * xOffsetFactor)
					+ (xOffsetFactor * 0.5f);
			sharedPref
					.edit()
					.putFloat(conTxt.getString(R.string.Key_Xoffset_Pref),
							xOffsetActualLocal).commit();
		}
		sharedPref.edit().putBoolean("JUST_FINISHED_SETTINGS", false).commit();
		lastRecordedfps = System.currentTimeMillis();

		// start heart beat animation
		startAnimationTime = System.currentTimeMillis();
		if (sharedPref.getBoolean(
				conTxt.getString(R.string.Key_Setting_Heartbeat_Enble), true)) {
			lastheartbeattime_LH = startAnimationTime;
			// The interval and speed settings are parsed from strings, so a non-numeric value
			// throws NumberFormatException. A speed of 0 makes 0.1 / step infinite, and the int
			// cast then clamps heartbeatinterval to Integer.MAX_VALUE.
			gapBetweenEachHB = Integer.parseInt(sharedPref.getString(conTxt
					.getString(R.string.Key_Setting_Heartbeat_Interval),
					"3000"));
			heartbeatStep = Float.parseFloat(sharedPref.getString(conTxt
					.getString(R.string.Key_Setting_Heartbeat_Speed), "0.02"));
			heartbeatinterval = (int) (30f * (0.1f / heartbeatStep));

			String delaytype = sharedPref.getString(
					conTxt.getString(R.string.Key_Setting_Heartbeat_Type), "2");
			// "1" = No Delay
			// "2" = 2 beats
			// "3" = half-half

			int delay = 0;
			
			// The right balloon's first beat is delayed relative to the left. With the defaults,
			// type "2" gives (int)(150 * 1.27) = 190 ms and type "3" gives 3000 / 2 = 1500 ms.
			// Type "1" leaves the delay at 0.
			if (delaytype.equals("2")) {
				delay = (int) (heartbeatinterval * 1.27f);
			}
			if (delaytype.equals("3")) {
				delay = gapBetweenEachHB / 2; 
			}
			lastheartbeattime_RH = lastheartbeattime_LH + delay;
		} else 
		{
			// Pushes both last-beat times far into the future, so now minus that time stays
			// negative and the gap check never starts a beat.
			lastheartbeattime_LH = startAnimationTime + 1471228928;
			lastheartbeattime_RH = startAnimationTime + 1471228928; // forever
		}

		// Children are added in this order: three background strips, then the two balloons. The
		// falling objects are added later, in onSurfaceChanged.
		loadBackGround();
		addChild(balloonRH);
		addChild(balloonLH);

		// Must come after InitializeBalloonBasedOnSettings has been given balloons with a child at
		// index 0. It sets the shaders first and only then attaches textures.
		LoadTextureForBalloon();

		mCamera.setPosition(0, 0, camZ);
		startRendering();

		sharedPref
				.edit()
				.putFloat(conTxt.getString(R.string.Key_OnSurface_changed), 1.0f)
				.commit();

		isRendererNew = false;
	}

	private void LoadTextureForBalloon() {
		InitializeHeartShaders();
		
		retryCount = 0;
		retryCountRef = 0;
		// Both the reflection map and the colour texture are attached to the left balloon's inner
		// child only.
		RetryAndLoadHeartRef();
		RetryAndLoadHeartTexture();
	}

	/**
	 * Shifts the inner heart mesh slightly along X
	 * 
	 * @param obj
	 */
	private void SetBalloonInternalPositions(final BaseObject3D obj) {
		obj.getChildAt(0).setPosition(0.009f, 0f, 0f);
	}

	/**
	 * The base scales are restored before the size setting is multiplied in, so repeated
	 * orientation changes do not compound. At size 0.99 this gives 2.4057/2.5146 in landscape and
	 * 1.6929/1.782 in portrait.
	 */
	private void InitializeBalloonBasedOnSettings() {
		heartNormalScale_land = 2.43f;
		heartBeatScale_land = 2.54f;
		heartNormalScale_port = 1.71f;
		heartBeatScale_port = 1.8f;

		float scale = Float.parseFloat(sharedPref.getString(
				conTxt.getString(R.string.Key_Setting_Balloon_Size),
				"0.99"));

		heartNormalScale_land *= scale;
		heartNormalScale_port *= scale;
		heartBeatScale_land *= scale;
		heartBeatScale_port *= scale;

		// set appropriate values
		if (isRotaionModeLandScape) {
			balloonRH.setScale(heartNormalScale_land);
			balloonRH.setPosition(2f * scale, -2f * scale, 1);
			balloonLH.setScale(heartNormalScale_land);
			balloonLH.setPosition(-2f * scale, -2f * scale, 1);
		} else {

			balloonRH.setScale(heartNormalScale_port);
			balloonRH.setPosition(0.81f * scale, -2.5f * scale, 1);
			balloonLH.setScale(heartNormalScale_port);
			balloonLH.setPosition(-0.81f * scale, -0.5f * scale, 1);
		}

		SetBalloonInternalPositions(balloonLH);
		SetBalloonInternalPositions(balloonRH);
	}

	private void RetryAndLoadHeartRef() {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		cubemappingtextures[0] = BitmapFactory.decodeFile(conTxt.getFilesDir()
				.getAbsolutePath()
				+ "/" + HEART_REF_FILE);

		balloonLH.getChildAt(0).addTexture(
				mTextureManager.addCubemapTextures(cubemappingtextures));
	}

	private void RetryAndLoadHeartTexture() {
		Bitmap b = BitmapFactory.decodeFile(conTxt.getFilesDir()
				.getAbsolutePath()
				+ "/" + HEART_TEX_FILE);
		balloonLH.getChildAt(0).addTexture(mTextureManager.addTexture(b));
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}

	/**
	 * One CubeMapMaterial instance and one light are shared by both balloons' inner children. The
	 * light is red and placed at (0, 2, 6).
	 */
	private void InitializeHeartShaders() {
		// Creates a red diffuse light
		heartDiffuseLight.setColor(1, 0, 0);
		heartDiffuseLight.setPosition(0, 2, 6);
		final CubeMapMaterial mat = new CubeMapMaterial();
		balloonRH.getChildAt(0).setShader(mat);
		balloonLH.getChildAt(0).setShader(mat);
		balloonRH.getChildAt(0).setLight(heartDiffuseLight);
		balloonLH.getChildAt(0).setLight(heartDiffuseLight);
	}

	/**
	 * Draws b2 onto b1 starting 512 pixels down and returns b1 itself. b1 must be mutable, because
	 * Canvas rejects an immutable bitmap.
	 */
	private Bitmap CombineBothTextures(Bitmap b1, Bitmap b2) {
		Canvas comboImage = new Canvas(b1);
		comboImage.drawBitmap(b2, 0f, 512f, null);
		return b1;
	}

	/**
	 * Builds three identical layers, each a container holding a rectangle mesh with its own
	 * material, texture and shift rates. The bottom layer has the largest shift values and the top
	 * the smallest.
	 */
	private void loadBackGround() {
		objBg_top = new BaseObject3D();
		objBg_top.addChild(FastRead("rectplane", null));
		bgMat_top = new BackGroundMaterial();
		bgMat_top.setTex1ShiftX(-0.0012f);
		bgMat_top.setTex2ShiftX(-0.0009f);

		objBg_top.getChildAt(0).setShader(bgMat_top);

		objBg_top.getChildAt(0).addTexture(
				mTextureManager.addTexture(BitmapFactory.decodeResource(
						conTxt.getResources(), R.drawable.top)));

		objBg_top.getChildAt(0).setTransparent(true);

		addChild(objBg_top);

		objBg_middle = new BaseObject3D();
		objBg_middle.addChild(FastRead("rectplane", null));
		bgMat_middle = new BackGroundMaterial();
		bgMat_middle.setTex1ShiftX(-0.0016f);
		bgMat_middle.setTex2ShiftX(-0.0015f);

		objBg_middle.getChildAt(0).setShader(bgMat_middle);

		objBg_middle.getChildAt(0).addTexture(
				mTextureManager.addTexture(BitmapFactory.decodeResource(
						conTxt.getResources(), R.drawable.middle)));

		objBg_middle.getChildAt(0).setTransparent(true);

		addChild(objBg_middle);

		objBg_bottom = new BaseObject3D();
		objBg_bottom.addChild(FastRead("rectplane", null));
		bgMat_bottom = new BackGroundMaterial();
		bgMat_bottom.setTex1ShiftX(-0.0024f);
		bgMat_bottom.setTex2ShiftX(-0.003f);

		objBg_bottom.getChildAt(0).setShader(bgMat_bottom);

		objBg_bottom.getChildAt(0).addTexture(
				mTextureManager.addTexture(BitmapFactory.decodeResource(
						conTxt.getResources(), R.drawable.bottom)));

		objBg_bottom.getChildAt(0).setTransparent(true);

		addChild(objBg_bottom);
	}

	/**
	 * Width is frustumW * camZ in landscape and frustumH * camZ in portrait. Height is that width
	 * times 0.27, and times a further 1.63 in portrait. The middle strip is centred, and the top
	 * and bottom sit at plus and minus 0.73 * frustumH * camZ.
	 */
	private void SetBackgroundSettings() {
		final float portraitFactor = 1.63f;

		if (isRotaionModeLandScape) {
			objBg_top.setScale(frustumW * camZ, (frustumW * camZ)
					* backgroundHeightFactor, 1);
		} else {
			objBg_top.setScale(frustumH * camZ, (frustumH * camZ)
					* backgroundHeightFactor * portraitFactor, 1);
		}
		objBg_top.setPosition(0, frustumH * camZ * backgroundHeightShift, 0);
		objBg_top.setRotation(0, 0, 0);

		if (isRotaionModeLandScape) {
			objBg_middle.setScale(frustumW * camZ, (frustumW * camZ)
					* backgroundHeightFactor, 1);
		} else {
			objBg_middle.setScale(frustumH * camZ, (frustumH * camZ)
					* backgroundHeightFactor * portraitFactor, 1);
		}
		objBg_middle.setPosition(0, 0, 0);
		objBg_middle.setRotation(0, 0, 0);

		if (isRotaionModeLandScape) {
			objBg_bottom.setScale(frustumW * camZ, (frustumW * camZ)
					* backgroundHeightFactor, 1);
		} else {
			objBg_bottom.setScale(frustumH * camZ, (frustumH * camZ)
					* backgroundHeightFactor * portraitFactor, 1);
		}
		objBg_bottom
				.setPosition(0, -frustumH * camZ * backgroundHeightShift, 0);
		objBg_bottom.setRotation(0, 0, 0);
	}

	/**
	 * Maps four asset files, with suffixes _ver, _nor, _tex and _ind and extension .jet, directly
	 * into the object's buffers. The buffers are not copied into separate arrays. openFd only
	 * works on assets stored uncompressed.
	 */
	private BaseObject3D FastRead(String resourceName, BaseObject3D obj) {
		if (obj == null) {
			obj = new BaseObject3D();
		}

		obj.mName = resourceName;
		obj.mIsContainerOnly = false;

		// On IOException the trace is printed and obj is returned with only the buffers loaded so
		// far. The mapped buffers are read-only and must not be written. A mapping stays valid
		// once its channel is closed, and closing the channel closes the asset's stream and
		// descriptor too.
		try {
			AssetFileDescriptor ad = conTxt.getAssets().openFd(
					resourceName + "_ver.jet");
			FileChannel fc = ad.createInputStream().getChannel();
			obj.bmVertices = fc.map(FileChannel.MapMode.READ_ONLY,
					ad.getStartOffset(), ad.getLength());
			fc.close();
			// A fresh mapped buffer is big-endian, so this view and the others read the file data
			// as big-endian floats or shorts.
			obj.mVertices = obj.bmVertices.asFloatBuffer();

			ad = conTxt.getAssets().openFd(resourceName + "_nor.jet");
			fc = ad.createInputStream().getChannel();
			obj.bmNormals = fc.map(FileChannel.MapMode.READ_ONLY,
					ad.getStartOffset(), ad.getLength());
			fc.close();
			obj.mNormals = obj.bmNormals.asFloatBuffer();

			ad = conTxt.getAssets().openFd(resourceName + "_tex.jet");
			fc = ad.createInputStream().getChannel();
			obj.bmTextureCoords = fc.map(FileChannel.MapMode.READ_ONLY,
					ad.getStartOffset(), ad.getLength());
			fc.close();
			obj.mTextureCoords = obj.bmTextureCoords.asFloatBuffer();

			ad = conTxt.getAssets().openFd(resourceName + "_ind.jet");
			fc = ad.createInputStream().getChannel();
			obj.bmIndices = fc.map(FileChannel.MapMode.READ_ONLY,
					ad.getStartOffset(), ad.getLength());
			fc.close();
			// Indices are 16-bit, so the count is the byte length divided by 2. For example, a
			// 12-byte file holds 6 indices.
			obj.mNumIndices = (int) ad.getLength() / 2;
			obj.mIndices = obj.bmIndices.asShortBuffer();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Replaces only pixels whose ARGB value matches fromColor exactly. It returns a mutable copy
	 * and recycles the input, so callers must not use the input bitmap afterwards.
	 */
	private Bitmap ReplaceColor(Bitmap myBitmap, int fromColor, int toColor) {
		int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];

		myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0,
				myBitmap.getWidth(), myBitmap.getHeight());

		for (int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++) {
			if (allpixels[i] == fromColor) {
				allpixels[i] = toColor;
			}
		}

		Bitmap bitmapCopy = myBitmap.copy(myBitmap.getConfig(), true);
		bitmapCopy.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0,
				myBitmap.getWidth(), myBitmap.getHeight());

		// recycle the bitmap
		myBitmap.recycle();
		return bitmapCopy;
	}

	private Bitmap CreateBitmapWithColor(int color) {
		Bitmap tempBitmap = Bitmap.createBitmap(256, 256,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);
		// The bitmap is cleared to transparent first, and drawColor then paints the colour over
		// it.
		tempBitmap.eraseColor(0);
		canvas.drawColor(color);
		return tempBitmap;
	}

	/**
	 * Draws two centered lines of text on a bitmap filled with the balloon color
	 */
	private Bitmap LoadBitmapWithText(int ballooncolor, int fontColor,
			String font, String[] input) {
		// The bitmap is 384 pixels square. input must hold at least two strings.
		// Typeface.createFromAsset throws if the font asset cannot be found.
		Bitmap bitmap = Bitmap.createBitmap(384, 384,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(0);
		canvas.drawColor(ballooncolor);

		Typeface tf = Typeface.createFromAsset(conTxt.getAssets(), font);

		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(tf);
		textPaint.setColor(fontColor);

		int xOffSet1 = 72;
		int xOffSet2 = 100;
		int yOffset1 = 160;
		int yOffset2 = 240;

		// The margins of 72 and 100 pixels per side limit the line widths to 240 and 184 pixels.
		// The font size is then measured again to centre each line at x = 192 - width / 2.
		textPaint
				.setTextSize(GetFontSize(textPaint, input[0], xOffSet1, 384));
		xOffSet1 = (int) (192f - (textPaint.measureText(input[0])) / 2.0f);
		canvas.drawText(input[0], xOffSet1, yOffset1, textPaint);

		textPaint
				.setTextSize(GetFontSize(textPaint, input[1], xOffSet2, 384));
		xOffSet2 = (int) (192f - (textPaint.measureText(input[1])) / 2.0f);
		canvas.drawText(input[1], xOffSet2, yOffset2, textPaint);
		return bitmap;
	}

	/**
	 * Tries sizes 27 to 53 in turn. At the first size whose width exceeds the limit, it returns
	 * one size smaller, but never below 27. If no size in that range overflows, it returns 54. For
	 * example, if text is already too wide at 27, max(27, 26) gives 27.
	 */
	private int GetFontSize(Paint textPaint, String text, int xOffset,
			int totalXlength) {
		final int maxXLimit = totalXlength - (xOffset * 2);
		final int maxFontSize = 54;
		final int minFontSize = 27;
		int fontSize = maxFontSize;
		for (int i = minFontSize; i < maxFontSize; i++) {
			textPaint.setTextSize(i);

			if (textPaint.measureText(text) > maxXLimit) {
				fontSize = Math.max(minFontSize, i - 1);
				break;
			}
		}
		return fontSize;
	}
}
