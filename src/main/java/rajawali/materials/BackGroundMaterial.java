/*
 * Shader material that scrolls a background texture sideways. Each frame, setAnimationShaderParams
 * advances a horizontal shift by a per-frame step plus a one-off offset, wraps it and uploads it
 * as a uniform that the vertex shader adds to every texture coordinate. The setters only store
 * values, which take effect at the next frame.
 */
package rajawali.materials;

import android.opengl.GLES20;

public class BackGroundMaterial extends AMaterial {


	protected static final String mVShader =
			"uniform mat4 uMVPMatrix;\n" +
	"attribute vec4 aPosition;\n" +
	"attribute vec2 aTextureCoord;\n" +
	"varying vec2 vTextureCoordbg;\n" +
	"varying vec2 vTextureCoord1;\n" +
	"uniform vec2 shiftTex1;\n" +
	"void main() {\n" +
	"\tgl_Position = uMVPMatrix * aPosition;\n" +
	"\tvTextureCoordbg = aTextureCoord ;\n" +
	"\tvTextureCoord1 = aTextureCoord + shiftTex1;\n" +
	"}\n";	
	
	protected static final String mFShader = 
			"precision mediump float;\n" + 
			"varying vec2 vTextureCoordbg;\n" +
			"varying vec2 vTextureCoord1;\n" +
	        "uniform sampler2D uTexture0;\n" + 			
			"void main() {\n" +
			"\tgl_FragColor = texture2D(uTexture0, vTextureCoord1);\n" + 
          	"}\n";
	
	protected int mTexture1ShiftHandle;
	protected int mTexture2ShiftHandle;
	protected float mTexture1ShiftX = 0.0f;
	protected float mTexture1ShiftY = 0.0f;
	protected float mTexture2ShiftX = 0.0f;
	protected float mTexture2ShiftY = 0.0f;
	private float mTex1ShiftXStep = 0.0f;
	private float mTex2ShiftXStep = 0.0f;
	private float mXOffsetShift=0f;//one-off shift, cleared after each frame
	
	public BackGroundMaterial() {
		super(mVShader, mFShader);
	}
	
	@Override
	public void setShaders(String vertexShader, String fragmentShader) {
		super.setShaders(vertexShader, fragmentShader);
		// Handles are looked up in mProgram after super.setShaders has run.
		mTexture1ShiftHandle = GLES20.glGetUniformLocation(mProgram, "shiftTex1");
		mTexture2ShiftHandle = GLES20.glGetUniformLocation(mProgram, "shiftTex2");
	}
	
	public void setTex1ShiftX(float x) {
		mTex1ShiftXStep = x;
	}
	public void setXOffsetShift(float x){
		mXOffsetShift=x;
		}
	public void setTex2ShiftX(float x) {
		mTex2ShiftXStep = x;
	}
	@Override
	public void setAnimationShaderParams() {
		//advance the texture shifts, wrapping back once they pass 1
		mTexture1ShiftX=mTexture1ShiftX+mTex1ShiftXStep+mXOffsetShift;
		// Example: a shift of 0.98, a step of 0.01 and a one-off of 0.05 give 1.04, which wraps to
		// 0.04. Only one subtraction is made, and values below 0 are left as they are.
		mTexture1ShiftX=mTexture1ShiftX>1?mTexture1ShiftX-1:mTexture1ShiftX;
		mTexture2ShiftX+=mTex2ShiftXStep;
		mTexture2ShiftX=mTexture2ShiftX>1?mTexture2ShiftX-1:mTexture2ShiftX;
		GLES20.glUniform2f(mTexture1ShiftHandle, mTexture1ShiftX, mTexture1ShiftY);
    	GLES20.glUniform2f(mTexture2ShiftHandle, mTexture2ShiftX, mTexture2ShiftY);
    	super.setAnimationShaderParams();
    	// Clearing after the upload makes setXOffsetShift apply to one frame only, while the step
    	// applies every frame.
    	mXOffsetShift=0f;
	}

}
