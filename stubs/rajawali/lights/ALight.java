/*
 * Stand-in for the rajawali 3D engine's light, which this repository does not hold. Own code,
 * written from the project's calls.
 */
package rajawali.lights;

public abstract class ALight {
	protected final float[] mColor = { 1, 1, 1 };
	protected final float[] mPosition = new float[3];
	protected boolean mUseObjectTransform;

	public void setColor(float r, float g, float b) {
		mColor[0] = r;
		mColor[1] = g;
		mColor[2] = b;
	}

	public void setPosition(float x, float y, float z) {
		mPosition[0] = x;
		mPosition[1] = y;
		mPosition[2] = z;
	}

	public float[] getPosition() {
		return mPosition;
	}

	public boolean shouldUseObjectTransform() {
		return mUseObjectTransform;
	}
}
