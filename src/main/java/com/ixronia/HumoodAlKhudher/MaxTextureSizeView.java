/*
 * Added as a 1 by 1 view so that it gets drawn. On its first onDraw it stores the canvas's bitmap
 * limits in ImageHelper's static fields and then removes itself.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads the maximum texture size from the canvas it is drawn on into ImageHelper, then removes
 * itself.
 */
public final class MaxTextureSizeView extends View {
    public MaxTextureSizeView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(1, 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageHelper.maxTextureWidth = canvas.getMaximumBitmapWidth();
        ImageHelper.maxTextureHeight = canvas.getMaximumBitmapHeight();
        // Removal is posted so the view tree is not changed in the middle of a draw pass; the
        // parent check covers a view already removed.
        post(new Runnable() {
            public void run() {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(MaxTextureSizeView.this);
                }
            }
        });
    }
}
