/*
 * A FrameLayout that owns one BlurHelper and attaches it once, on whichever comes first: a child
 * being added or the view being attached to a window. It calls the helper's update on every scroll
 * computation and size change. Size changes also install a RoundOutlineProvider with radius half
 * the height. When the helper's companion reports borders enabled, onDraw strokes a pill-shaped
 * border with the shared border paint.
 */
package com.selvetor.ui;

import common.BlurHelper;
import common.Checks;
import common.RoundOutlineProvider;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class BlurCornerView extends FrameLayout {
    /**
     * Set after the first attach so the helper is attached at most once; this class never clears
     * it, so a later reattach does not call attach again.
     */
    public boolean attached;
    public final BlurHelper blurHelper;

    public BlurCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Checks.checkNotNullParameter(context, "context");
        this.blurHelper = new BlurHelper(this);
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onViewAdded(View view) {
        // Inflated children can be added before window attachment, so this path may run first.
        if (!this.attached) {
            this.blurHelper.attach();
            this.attached = true;
        }
        super.onViewAdded(view);
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onAttachedToWindow() {
        if (!this.attached) {
            this.blurHelper.attach();
            this.attached = true;
        }
        super.onAttachedToWindow();
    }

    @Override // android.view.View
    public void computeScroll() {
        // The parent calls computeScroll while drawing, so the helper is updated on each draw pass
        // of this view.
        this.blurHelper.update();
        super.computeScroll();
    }

    @Override // android.view.View
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        this.blurHelper.update();
        super.onSizeChanged(w, h, oldW, oldH);

        // Fully rounded ends: corner radius is half the height
        setOutlineProvider(new RoundOutlineProvider(getHeight() / 2.0F));
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        Checks.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);

        // With a 4px stroke on a 200x60 view, the rectangle spans 2,2 to 198,58 with corner radius
        // 30.
        if (BlurHelper.Companion.isBorderEnabled()) {
            // Inset by half the stroke so the border is not clipped at the edges
            float strokeWidth = BlurHelper.Companion.getBorderPaint().getStrokeWidth() / 2;
            canvas.drawRoundRect(
                    strokeWidth,
                    strokeWidth,
                    ((float) getWidth()) - strokeWidth,
                    ((float) getHeight()) - strokeWidth,
                    ((float) getHeight()) / 2.f,
                    ((float) getHeight()) / 2.f,
                    BlurHelper.Companion.getBorderPaint());
        }
    }
}
