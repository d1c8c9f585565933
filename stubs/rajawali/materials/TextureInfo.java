/*
 * Stand-in for the rajawali 3D engine's texture handle, which this repository does not hold. Own
 * code: the GL texture name and its target (2D or cube map).
 */
package rajawali.materials;

public class TextureInfo {
	private final int mTextureId;
	private final int mTarget;

	public TextureInfo(int textureId, int target) {
		mTextureId = textureId;
		mTarget = target;
	}

	public int getTextureId() {
		return mTextureId;
	}

	public int getTarget() {
		return mTarget;
	}
}
