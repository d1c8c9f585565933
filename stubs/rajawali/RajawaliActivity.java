/*
 * Stand-in for the rajawali 3D engine's activity, which this repository does not hold. Own code,
 * written from the project's calls. There is no GL here, so the renderer does not get a GL thread:
 * the surface's holder callbacks drive it, as the wallpaper engine's do.
 */
package rajawali;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import rajawali.renderer.RajawaliRenderer;

public class RajawaliActivity extends Activity {
	protected SurfaceView mSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurfaceView = new SurfaceView(this);
		setContentView(mSurfaceView);
	}

	protected void setRenderer(final RajawaliRenderer renderer) {
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				renderer.onSurfaceCreated(null, null);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				renderer.onSurfaceChanged(null, width, height);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				renderer.stopRendering();
			}
		});
	}
}
