/*
 * Stand-in for the rajawali 3D engine's renderer, which this repository does not hold. Own code,
 * written from the project's calls. GL calls are real calls; the frame loop runs on the main
 * thread's Handler at the set frame rate.
 */
package rajawali.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rajawali.BaseObject3D;
import rajawali.Camera;
import rajawali.materials.TextureManager;

public class RajawaliRenderer implements GLSurfaceView.Renderer {
	protected SharedPreferences sharedPref;
	protected TextureManager mTextureManager = new TextureManager();
	protected Camera mCamera = new Camera();
	protected List<BaseObject3D> mChildren = new ArrayList<BaseObject3D>();
	/** Half-width and half-height of the view per unit of distance from the camera. */
	protected float frustumW, frustumH;
	/** The clear colour, as an ARGB int. */
	protected int defaultBackGround;
	protected SurfaceView mSurfaceView;

	private int mFrameRate = 30;
	private boolean mRendering;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (mRendering) {
				onDrawFrame(null);
				mHandler.postDelayed(this, 1000 / mFrameRate);
			}
		}
	};

	public RajawaliRenderer(Context context) {
	}

	public void setFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	public void setSurfaceView(SurfaceView surfaceView) {
		mSurfaceView = surfaceView;
	}

	public void addChild(BaseObject3D child) {
		mChildren.add(child);
	}

	public void startRendering() {
		mRendering = true;
		mHandler.removeCallbacks(mFrame);
		mHandler.postDelayed(mFrame, 1000 / mFrameRate);
	}

	public void stopRendering() {
		mRendering = false;
		mHandler.removeCallbacks(mFrame);
	}

	/** A new GL context: the scene starts empty. */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mChildren.clear();
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mCamera.setProjectionMatrix(width, height);
		frustumH = (float) Math.tan(Math.toRadians(mCamera.getFieldOfView() / 2));
		frustumW = frustumH * width / height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(Color.red(defaultBackGround) / 255f, Color.green(defaultBackGround) / 255f,
				Color.blue(defaultBackGround) / 255f, Color.alpha(defaultBackGround) / 255f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		for (int i = 0; i < mChildren.size(); i++) {
			mChildren.get(i).render(mCamera, null);
		}
	}
}
