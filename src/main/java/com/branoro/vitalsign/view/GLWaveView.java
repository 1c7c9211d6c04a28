/*
 * Sets up a GLSurfaceView that requests an OpenGL ES 3.0 context and renders with GLWaveRender.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLWaveView extends GLSurfaceView {
    public GLWaveView(Context context) {
        super(context);
 
        // 支援 OpenGL ES 3.0
        setEGLContextClientVersion(3);
        setRenderer(new GLWaveRender());
 }
}
