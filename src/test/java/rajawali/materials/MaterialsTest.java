/*
 * Checks two materials. BalloonMaterial is drawn once through a RajawaliRenderer with a 100 x 100
 * surface, and BackGroundMaterial is called directly. The first test shows the light position and
 * normal matrix are set again on every draw. The second shows the texture shift wraps past 1 and
 * an offset shift is added only once.
 */
package rajawali.materials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rajawali.BaseObject3D;
import rajawali.lights.DirectionalLight;
import rajawali.renderer.RajawaliRenderer;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

	@Test
	public void balloonMaterialGetsLightPositionAndNormalMatrixOnEachDraw() {
		RajawaliRenderer renderer = new RajawaliRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 100, 100);
		BaseObject3D obj = new BaseObject3D();
		// A node is drawn only when it is not a container and has a material, so this flag must be
		// cleared.
		obj.mIsContainerOnly = false;
		BalloonMaterial mat = new BalloonMaterial();
		obj.setShader(mat);
		DirectionalLight light = new DirectionalLight(0, 0, -1);
		light.setPosition(0, 2, 6);
		obj.setLight(light);
		obj.setRotZ(90);
		obj.setScale(2, 4, 8);
		renderer.addChild(obj);
		// Drawing one frame renders the node, which hands its model matrix and light to the
		// material.
		renderer.onDrawFrame(null);

		assertArrayEquals(new float[] { 0, 2, 6 }, mat.mLightPos, 0);
		// For M = R S, the inverse-transpose is R S^-1.
		float[] e = new float[16];
		Matrix.setIdentityM(e, 0);
		Matrix.rotateM(e, 0, 90, 0, 0, 1);
		Matrix.scaleM(e, 0, 1 / 2f, 1 / 4f, 1 / 8f);
		// These are the upper-left 3 x 3 of e, taken column by column as the matrix is stored.
		float[] expected = { e[0], e[1], e[2], e[4], e[5], e[6], e[8], e[9], e[10] };
		assertArrayEquals(expected, mat.mNormalMatrix, 1e-5f);

		// Each draw recomputes it: with unit scale it is the rotation itself.
		obj.setScale(1, 1, 1);
		renderer.onDrawFrame(null);
		// A 90-degree turn about z: its columns are (0, 1, 0), (-1, 0, 0) and (0, 0, 1).
		assertArrayEquals(new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 }, mat.mNormalMatrix, 1e-5f);
	}

	@Test
	public void backgroundShiftWrapsPastOneAndOffsetShiftAppliesOnce() {
		BackGroundMaterial mat = new BackGroundMaterial();
		mat.setTex1ShiftX(0.6f);
		mat.setAnimationShaderParams();
		assertEquals(0.6f, mat.mTexture1ShiftX, 1e-6f);
		mat.setAnimationShaderParams();
		// The second call adds 0.6 again, giving 1.2, which wraps to 0.2.
		assertEquals(0.2f, mat.mTexture1ShiftX, 1e-6f);

		mat.setTex1ShiftX(0.01f);
		mat.setXOffsetShift(0.25f);
		mat.setAnimationShaderParams();
		// 0.2 + 0.01 + the one-off 0.25 = 0.46; the next call adds only 0.01.
		assertEquals(0.46f, mat.mTexture1ShiftX, 1e-6f);
		mat.setAnimationShaderParams();
		assertEquals(0.47f, mat.mTexture1ShiftX, 1e-6f);
	}
}
