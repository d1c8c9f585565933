/*
 * Stand-in for the rajawali 3D engine's scene node, which this repository does not hold. Own code,
 * written from the project's calls, with only the members it uses, so that the project runs here.
 */
package rajawali;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import rajawali.lights.ALight;
import rajawali.materials.AMaterial;
import rajawali.materials.TextureInfo;

public class BaseObject3D {
	public String mName;
	public boolean mIsContainerOnly = true;
	public ByteBuffer bmVertices, bmNormals, bmTextureCoords, bmIndices;
	public FloatBuffer mVertices, mNormals, mTextureCoords;
	public ShortBuffer mIndices;
	public int mNumIndices;
	public boolean mVerticesLoaded, mNormalsLoaded, mTextureCoordsLoaded, mIndicesLoaded;
	public List<BaseObject3D> mChildren = new ArrayList<BaseObject3D>();
	public int alphaType = GLES20.GL_ONE_MINUS_SRC_ALPHA;

	protected float mX, mY, mZ;
	protected float mRotX, mRotY, mRotZ;
	protected float mScaleX = 1, mScaleY = 1, mScaleZ = 1;
	protected AMaterial mMaterial;
	protected ALight mLight;
	protected boolean mTransparent;
	protected final float[] mMMatrix = new float[16];
	private final float[] mMVPMatrix = new float[16];
	private final float[] mTemp = new float[16];
	private final int[] mBufferHandles = new int[4];

	public void addChild(BaseObject3D child) {
		mChildren.add(child);
	}

	public BaseObject3D getChildAt(int index) {
		return mChildren.get(index);
	}

	public void setPosition(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setScale(float scale) {
		setScale(scale, scale, scale);
	}

	public void setScale(float x, float y, float z) {
		mScaleX = x;
		mScaleY = y;
		mScaleZ = z;
	}

	public float getScaleZ() {
		return mScaleZ;
	}

	public void setRotX(float rotX) {
		mRotX = rotX;
	}

	public void setRotY(float rotY) {
		mRotY = rotY;
	}

	public void setRotZ(float rotZ) {
		mRotZ = rotZ;
	}

	public void setRotation(float rotX, float rotY, float rotZ) {
		mRotX = rotX;
		mRotY = rotY;
		mRotZ = rotZ;
	}

	public void setShader(AMaterial material) {
		mMaterial = material;
	}

	public void setLight(ALight light) {
		mLight = light;
	}

	public void setTransparent(boolean transparent) {
		mTransparent = transparent;
	}

	/** The texture belongs to the node's material, so nodes that share a material share it. */
	public void addTexture(TextureInfo textureInfo) {
		mMaterial.addTexture(textureInfo);
	}

	/** Draws this node through its material, then its children under its transform. */
	public void render(Camera camera, float[] parentMatrix) {
		if (parentMatrix == null) {
			Matrix.setIdentityM(mMMatrix, 0);
		} else {
			System.arraycopy(parentMatrix, 0, mMMatrix, 0, 16);
		}
		Matrix.translateM(mMMatrix, 0, mX, mY, mZ);
		Matrix.rotateM(mMMatrix, 0, mRotX, 1, 0, 0);
		Matrix.rotateM(mMMatrix, 0, mRotY, 0, 1, 0);
		Matrix.rotateM(mMMatrix, 0, mRotZ, 0, 0, 1);
		Matrix.scaleM(mMMatrix, 0, mScaleX, mScaleY, mScaleZ);

		if (!mIsContainerOnly && mMaterial != null) {
			mMaterial.useProgram();
			if (!mVerticesLoaded) {
				mVerticesLoaded = upload(0, GLES20.GL_ARRAY_BUFFER, mVertices, 4);
			}
			if (!mNormalsLoaded) {
				mNormalsLoaded = upload(1, GLES20.GL_ARRAY_BUFFER, mNormals, 4);
			}
			if (!mTextureCoordsLoaded) {
				mTextureCoordsLoaded = upload(2, GLES20.GL_ARRAY_BUFFER, mTextureCoords, 4);
			}
			if (!mIndicesLoaded) {
				mIndicesLoaded = upload(3, GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndices, 2);
			}
			if (mTransparent) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, alphaType);
			} else {
				GLES20.glDisable(GLES20.GL_BLEND);
			}
			mMaterial.setAttributes(mBufferHandles[0], mBufferHandles[1], mBufferHandles[2]);
			mMaterial.bindTextures();
			if (mLight != null) {
				mMaterial.setLight(mLight);
			}
			mMaterial.setModelMatrix(mMMatrix);
			Matrix.multiplyMM(mTemp, 0, camera.getViewMatrix(), 0, mMMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, camera.getProjectionMatrix(), 0, mTemp, 0);
			mMaterial.setMVPMatrix(mMVPMatrix);
			mMaterial.setAnimationShaderParams();
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBufferHandles[3]);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mNumIndices, GLES20.GL_UNSIGNED_SHORT, 0);
		}
		for (int i = 0; i < mChildren.size(); i++) {
			mChildren.get(i).render(camera, mMMatrix);
		}
	}

	private boolean upload(int slot, int target, Buffer data, int elementSize) {
		if (data == null) {
			return false;
		}
		int[] handle = new int[1];
		GLES20.glGenBuffers(1, handle, 0);
		mBufferHandles[slot] = handle[0];
		GLES20.glBindBuffer(target, handle[0]);
		data.position(0);
		GLES20.glBufferData(target, data.capacity() * elementSize, data, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(target, 0);
		return true;
	}
}
