/*
 * Stand-in for the rajawali 3D engine's directional light, which this repository does not hold.
 * Own code, written from the project's calls.
 */
package rajawali.lights;

public class DirectionalLight extends ALight {
	protected final float[] mDirection;

	public DirectionalLight(float xDir, float yDir, float zDir) {
		mDirection = new float[] { xDir, yDir, zDir };
	}
}
