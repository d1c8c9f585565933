/*
 * Exposes two native OpenGL ES 2.0 calls that take int arguments in place of buffers, loading
 * their native library when the class initializes.
 */
package com.pritabex.valentinesdaylivewallpaper;

public class GLES20Fix
{
	/**
	 * Private so the class is never instantiated; only its static members are used.
	 */
	private GLES20Fix()
	{
	}
	
	static
	{
		System.loadLibrary("GLES20Fix");
	}
	
	public static native void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int ptr);
	public static native void glDrawElements(int mode, int count, int type, int indices);
}
