/*
 * Stand-in for the rajawali 3D engine's texture manager, which this repository does not hold. Own
 * code, written from the project's calls: each bitmap is uploaded at once, so the caller may
 * recycle it; a missing (null) bitmap leaves the texture empty.
 */
package rajawali.materials;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureManager {

	public TextureInfo addTexture(Bitmap bitmap) {
		int id = newTexture(GLES20.GL_TEXTURE_2D);
		if (bitmap != null) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		}
		return new TextureInfo(id, GLES20.GL_TEXTURE_2D);
	}

	/** The six faces take the given bitmaps in turn, so one bitmap serves all six. */
	public TextureInfo addCubemapTextures(Bitmap[] bitmaps) {
		int id = newTexture(GLES20.GL_TEXTURE_CUBE_MAP);
		for (int face = 0; face < 6; face++) {
			Bitmap bitmap = bitmaps[face % bitmaps.length];
			if (bitmap != null) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, bitmap, 0);
			}
		}
		return new TextureInfo(id, GLES20.GL_TEXTURE_CUBE_MAP);
	}

	private int newTexture(int target) {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(target, ids[0]);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		return ids[0];
	}
}
