/*
 * Anti-aliased Paint whose shader is rebuilt through a listener only when the canvas height or
 * scale differs from the pair used last time.
 */
package com.caldevan.aviamap.views.profile;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Shader;

import co.melvetro.ot.oT;

public class ProfileShaderPaint extends Paint {
    public interface OnUpdateShaderListener {
        Shader buildShader(Context context, int c_height, float c_scale);
    }

    private int referenceHeight = 0;
    private float referenceScale = 0;
    private final OnUpdateShaderListener updateShaderListener;

    public ProfileShaderPaint(OnUpdateShaderListener updateShaderListener) {
        this.setAntiAlias(true);
        this.updateShaderListener = updateShaderListener;
    }

    /**
     * Synchronized so the comparison and the stored pair change together; as both start at 0, a
     * first call with height 0 and scale 0 builds no shader.
     */
    public synchronized void update(Context context, int c_height, float c_scale) {
        if(referenceHeight != c_height || !oT.eq(referenceScale, c_scale)){
            this.setShader(updateShaderListener.buildShader(context, c_height, c_scale));
            referenceHeight = c_height;
            referenceScale = c_scale;
        }
    }

}
