// Stand-in for the LikeButton library's LikeButton: the library is not served here. A toggle that
// draws a star, filled when liked and outlined when not; a tap (when enabled) flips it and tells
// the listener. setLiked changes the state without telling it.
package com.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setLiked(Boolean status) {
        liked = status;
        invalidate();
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        listener = likeListener;
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            liked = !liked;
            invalidate();
            if (listener != null) {
                if (liked) listener.liked(this);
                else listener.unLiked(this);
            }
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, outer = Math.min(cx, cy) * 0.9f;
        star.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float radius = i % 2 == 0 ? outer : outer * 0.4f;
            float x = cx + (float) (radius * Math.cos(angle)), y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        paint.setStyle(liked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(liked ? 0xFFF5B400 : 0xFF808080);
        canvas.drawPath(star, paint);
    }
}
