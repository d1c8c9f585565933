/*
 * Stand-in for the rajawali 3D engine's cube-map material, which this repository does not hold.
 * Own code: the object's texture mixed with the cube map's reflection of the view direction.
 */
package rajawali.materials;

public class CubeMapMaterial extends AMaterial {

	protected static final String mVShader =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uMMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec3 aNormal;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec3 vReflectDir;\n" +
			"void main() {\n" +
			"\tgl_Position = uMVPMatrix * aPosition;\n" +
			"\tvTextureCoord = aTextureCoord;\n" +
			"\tvReflectDir = reflect(vec3(0.0, 0.0, -1.0), normalize(mat3(uMMatrix) * aNormal));\n" +
			"}\n";

	protected static final String mFShader =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec3 vReflectDir;\n" +
			"uniform sampler2D uTexture0;\n" +
			"uniform samplerCube uCubeMapTexture0;\n" +
			"void main() {\n" +
			"\tgl_FragColor = mix(texture2D(uTexture0, vTextureCoord), textureCube(uCubeMapTexture0, vReflectDir), 0.3);\n" +
			"}\n";

	public CubeMapMaterial() {
		super(mVShader, mFShader);
	}
}
