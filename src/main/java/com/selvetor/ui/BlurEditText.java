/*
 * An edit text that refreshes a per-view blur helper on scrolling and resizing and attaches it on
 * its first window attachment. After normal drawing, it may paint an overlay whose paint and
 * corner radius come from static settings on BlurHelper, so all instances share them.
 */
package com.selvetor.ui;

import a.BaseEditText;
import a.BlurHelper;
import a.NullCheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public final class BlurEditText extends BaseEditText {
    public BlurEditText(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        NullCheck.checkNotNullParameter(paramContext, "context");
    }

    public final BlurHelper blurHelper = new BlurHelper(this);
    /**
     * This guard makes the helper attach only on the first attachment; later detach and reattach
     * cycles skip it.
     */
    public boolean initialized = false;

    @Override
    public void computeScroll() {
        this.blurHelper.update();
        super.computeScroll();
    }

    @Override
    public void onAttachedToWindow() {
        if (!this.initialized) {
            this.blurHelper.attach();
            initialized = true;
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDraw(Canvas paramCanvas) {
        NullCheck.checkNotNullParameter(paramCanvas, "canvas");
        // Drawing after super.onDraw places the overlay on top of the text and background.
        super.onDraw(paramCanvas);
        // Draw the shared rounded overlay over the whole view when enabled
        if (BlurHelper.settings.isEnabled()) {
            float width = (float) getWidth();
            float height = (float) getHeight();
            // Using one radius for both axes gives circular corners.
            float radiusX = BlurHelper.settings.getCornerRadius();
            float radiusY = BlurHelper.settings.getCornerRadius();
            Paint paint = BlurHelper.settings.getPaint();
            paramCanvas.drawRoundRect(0F, 0F, width, height, radiusX, radiusY, paint);
        }
    }

    @Override
    public void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        this.blurHelper.update();
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    }
}
