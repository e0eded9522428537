/*
 * A GLSurfaceView built from a Context alone, whose surfaceRedrawNeeded does nothing and so
 * returns at once.
 */
package com.bravetor.kiden.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class MyGlSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback2 {

    public MyGlSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }
}
