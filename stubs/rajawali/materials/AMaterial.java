/*
 * Stand-in for the rajawali 3D engine's material base, which this repository does not hold. Own
 * code, written from the project's calls: the program is compiled on first use; 2D textures go to
 * the samplers uTexture0, uTexture1, ... and cube maps to uCubeMapTexture0, ...
 */
package rajawali.materials;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import rajawali.lights.ALight;

public abstract class AMaterial {
	protected String mVertexShader;
	protected String mFragmentShader;
	protected int mProgram;
	protected int maPositionHandle, maNormalHandle, maTextureHandle;
	protected int muMVPMatrixHandle, muMMatrixHandle;
	protected ALight mLight;
	protected List<TextureInfo> mTextureInfoList = new ArrayList<TextureInfo>();

	public AMaterial(String vertexShader, String fragmentShader) {
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
	}

	public void setShaders(String vertexShader, String fragmentShader) {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(mProgram);
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maNormalHandle = GLES20.glGetAttribLocation(mProgram, "aNormal");
		maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMMatrix");
	}

	/**
	 * This stub never checks the compile status and returns the shader even when compiling fails,
	 * unlike Rajawali's material, which checks the status, logs the error, deletes the shader and
	 * returns 0.
	 */
	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void useProgram() {
		if (mProgram == 0) {
			setShaders(mVertexShader, mFragmentShader);
		}
		GLES20.glUseProgram(mProgram);
	}

	public void addTexture(TextureInfo textureInfo) {
		mTextureInfoList.add(textureInfo);
	}

	public void bindTextures() {
		int num2D = 0, numCube = 0;
		for (int i = 0; i < mTextureInfoList.size(); i++) {
			TextureInfo ti = mTextureInfoList.get(i);
			boolean cube = ti.getTarget() == GLES20.GL_TEXTURE_CUBE_MAP;
			String sampler = cube ? "uCubeMapTexture" + numCube++ : "uTexture" + num2D++;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(ti.getTarget(), ti.getTextureId());
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, sampler), i);
		}
	}

	/** Points the attributes at the node's vertex, normal and texture-coordinate buffers. */
	public void setAttributes(int vertexBuffer, int normalBuffer, int texCoordBuffer) {
		setAttribute(maPositionHandle, vertexBuffer, 3);
		setAttribute(maNormalHandle, normalBuffer, 3);
		setAttribute(maTextureHandle, texCoordBuffer, 2);
	}

	private void setAttribute(int handle, int buffer, int size) {
		if (handle < 0) {
			return;
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
		GLES20.glEnableVertexAttribArray(handle);
		GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, 0, 0);
	}

	public void setLight(ALight light) {
		mLight = light;
	}

	public void setModelMatrix(float[] modelMatrix) {
		GLES20.glUniformMatrix4fv(muMMatrixHandle, 1, false, modelMatrix, 0);
	}

	public void setMVPMatrix(float[] mvpMatrix) {
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix, 0);
	}

	public void setAnimationShaderParams() {
	}
}
