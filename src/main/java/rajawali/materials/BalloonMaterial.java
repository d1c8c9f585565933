/*
 * Textured material lit per vertex by a single directional light. The vertex shader turns the
 * angle between the transformed normal and the direction to the light into an intensity, and the
 * fragment shader scales the texture colour by it. setShaders looks up the light and normal-matrix
 * uniforms, and setLight uploads the light position and transform flag. setModelMatrix derives and
 * uploads a normal matrix for each model matrix it is given.
 */
package rajawali.materials;

import android.graphics.Matrix;
import android.opengl.GLES20;

import rajawali.lights.ALight;
import rajawali.lights.DirectionalLight;

public class BalloonMaterial extends AMaterial {

	protected static final String mVShader = 

			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat3 uNMatrix;\n" +
			"uniform mat4 uMMatrix;\n" +
			"uniform mat4 uVMatrix;\n" +
			"uniform vec3 uLightPos;\n" +
			"uniform bool uUseObjectTransform;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec3 aNormal;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec3 N, L;\n" +
			"varying float intensity;\n" +
		    "uniform vec3 uCameraPosition;\n" +
		    "varying vec3 vReflectDir;\n" +
		    "varying vec3 vNormal;\n" +
			"void main() {\n" +
			"\tgl_Position = uMVPMatrix * aPosition;\n" +
			"\tvTextureCoord = aTextureCoord;\n" +
			"\tN = uNMatrix * aNormal;\n" +
			"\tvec4 V = uMMatrix * aPosition;\n" +
            "   vec4 lightPos = uUseObjectTransform ? uMMatrix * vec4(uLightPos, 1.0) : vec4(uLightPos, 1.0);\n" + 
			"\tL = lightPos.xyz - V.xyz;\n" +
			"\tintensity = max(0.0, dot(normalize(N), normalize(L))) + 0.36;\n" +
			"\tvec4 transfPos = uMMatrix * aPosition;\n" +
    	    "\tvec3 eyeDir = normalize(transfPos.xyz - uCameraPosition.xyz);\n" +
    		"\tN = uNMatrix * aNormal;\n" +
    		"\tvReflectDir = reflect(eyeDir, N);\n" +
    		"\tvTextureCoord = aTextureCoord;\n" +
    		"\tL = uLightPos.xyz - aPosition.xyz;\n" +
    		"\tvNormal = aNormal;\n"+
			"}"; 
	
			
	
	/**
	 * The intensity adds 0.36 to the clamped dot product, so faces turned away from the light
	 * still show 0.36 of the texture colour, and faces pointing at it up to 1.36.
	 */
	protected static final String mFShader = 
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec3 N, L;\n" +
			"varying float intensity;\n" +
			"uniform sampler2D uTexture0;\n" +
		    "void main() {\n" +
			"\tgl_FragColor = texture2D(uTexture0, vTextureCoord);\n" +
			"\tgl_FragColor *= intensity;\n" + 
          	"}";
	
	protected float[] mLightPos;
	protected float[] mNormalMatrix = new float[9];
	protected int muLightPosHandle;
	protected int muNormalMatrixHandle;
	protected int muUseObjectTransformHandle;
	
	public BalloonMaterial() {
		super(mVShader, mFShader);
	}
	
	@Override
	public void setLight(ALight light) {
		super.setLight(light);
		// The cast throws ClassCastException for any light that is not a DirectionalLight.
		DirectionalLight dlight = (DirectionalLight) light;
		mLightPos = dlight.getPosition();
		GLES20.glUniform3fv(muLightPosHandle, 1, mLightPos, 0);
		GLES20.glUniform1i(muUseObjectTransformHandle, light.shouldUseObjectTransform() ? 1 : 0);
	}
	
	@Override
	public void setShaders(String vertexShader, String fragmentShader) {
		super.setShaders(vertexShader, fragmentShader);
				
		muLightPosHandle = GLES20.glGetUniformLocation(mProgram, "uLightPos");
		muNormalMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uNMatrix");
		
		// Only this uniform is required; a missing light uniform yields -1, and GL ignores uploads
		// to that location.
		if (muNormalMatrixHandle == -1)
			throw new RuntimeException("Could not get uniform location for uNMatrix");
		
		muUseObjectTransformHandle = GLES20.glGetUniformLocation(mProgram, "uUseObjectTransform");
		
	}
	
	@Override
	public void setModelMatrix(float[] modelMatrix) {
		super.setModelMatrix(modelMatrix);
		
		Matrix normalMatrix = new Matrix();
		Matrix mvMatrix = new Matrix();
		// Takes the upper-left 3x3 of the column-major model matrix; Android's Matrix reads values
		// row by row, so mvMatrix holds its transpose.
		mvMatrix.setValues(new float[] { modelMatrix[0], modelMatrix[1], modelMatrix[2], modelMatrix[4], modelMatrix[5], modelMatrix[6], modelMatrix[8], modelMatrix[9], modelMatrix[10] } );
		normalMatrix.reset();
		// If the matrix is singular, invert returns false and leaves normalMatrix as the identity
		// set by reset.
		mvMatrix.invert(normalMatrix);
		float[] invert = new float[9];
		normalMatrix.getValues(invert);
		// Swapping rows and columns undoes the transpose to give the plain inverse. Uploading it
		// untransposed makes GL read it column-major, so the shader gets the inverse transpose;
		// for example, a uniform scale of 2 gives 0.5 on the diagonal.
		normalMatrix.setValues(new float[] { invert[0], invert[3], invert[6], invert[1], invert[4], invert[7], invert[2], invert[5], invert[8] });
		normalMatrix.getValues(mNormalMatrix);
		GLES20.glUniformMatrix3fv(muNormalMatrixHandle, 1, false, mNormalMatrix, 0);
	}

}
