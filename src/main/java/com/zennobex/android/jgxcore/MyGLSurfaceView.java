/*
 * A GLSurfaceView whose renderer also hears of the surface going: onSurfaceDestroyed runs on the
 * GL thread before the surface is given up.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView {

	private Renderer mRenderer = null;

	public MyGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.onSurfaceDestroyed(null);
			}
		});
		super.surfaceDestroyed(holder);
	}

	public interface Renderer extends GLSurfaceView.Renderer {
		void onSurfaceDestroyed(GL10 gl);
	}
}
