/*
 * Stand-in for the rajawali 3D engine's wallpaper service, which this repository does not hold.
 * Own code, written from the project's calls: the host's surface, visibility, offset and touch
 * callbacks reach the renderer and the service's hooks.
 */
package rajawali.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import rajawali.renderer.RajawaliRenderer;

public abstract class Wallpaper extends WallpaperService {
	/** The home screen's offset, 0 to 1. */
	public float xOffsetActual = 0.5f;
	public float xTouch, yTouch;

	protected void CallOffsetChanged() {
	}

	protected void CallOnTouch() {
	}

	public class WallpaperEngine extends Engine {
		protected RajawaliRenderer mRenderer;

		public WallpaperEngine(SharedPreferences preferences, Context context, RajawaliRenderer renderer) {
			mRenderer = renderer;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mRenderer.onSurfaceCreated(null, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mRenderer.onSurfaceChanged(null, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			mRenderer.stopRendering();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				mRenderer.startRendering();
			} else {
				mRenderer.stopRendering();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			xOffsetActual = xOffset;
			CallOffsetChanged();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			xTouch = event.getX();
			yTouch = event.getY();
			CallOnTouch();
		}
	}
}
