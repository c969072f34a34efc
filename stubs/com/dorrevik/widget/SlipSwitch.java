/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: an on/off switch that turns
 * on each click. It draws a track, green when on and grey when off, with the knob at that end.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SlipSwitch extends View implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private OnSwitchListener listener;

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        on = !on;
        invalidate();
        if (listener != null) {
            listener.onSwitchChanged(this, on);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setColor(on ? Color.rgb(0x4c, 0xaf, 0x50) : Color.GRAY);
        canvas.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(on ? w - h / 2f : h / 2f, h / 2f, h / 2f - 2, paint);
    }
}
