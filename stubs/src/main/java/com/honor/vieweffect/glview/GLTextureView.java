/*
 * Stand-in for the vendor view-effect library's GLTextureView: behaves as the plain TextureView it
 * extends (the library's GL render thread is not rebuilt).
 */
package com.honor.vieweffect.glview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class GLTextureView extends TextureView {
    public GLTextureView(Context context) {
        super(context);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
