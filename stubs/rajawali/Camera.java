/*
 * Stand-in for the rajawali 3D engine's camera, which this repository does not hold. Own code,
 * written from the project's calls: a perspective camera looking down -Z from its position.
 */
package rajawali;

import android.opengl.Matrix;

public class Camera {
	private final float mFieldOfView = 45;
	private final float[] mVMatrix = new float[16];
	private final float[] mProjMatrix = new float[16];

	public Camera() {
		Matrix.setIdentityM(mProjMatrix, 0);
		setPosition(0, 0, 0);
	}

	public void setPosition(float x, float y, float z) {
		Matrix.setLookAtM(mVMatrix, 0, x, y, z, x, y, z - 1, 0, 1, 0);
	}

	public float getFieldOfView() {
		return mFieldOfView;
	}

	public void setProjectionMatrix(int width, int height) {
		Matrix.perspectiveM(mProjMatrix, 0, mFieldOfView, (float) width / height, 1, 120);
	}

	public float[] getProjectionMatrix() {
		return mProjMatrix;
	}

	public float[] getViewMatrix() {
		return mVMatrix;
	}
}
