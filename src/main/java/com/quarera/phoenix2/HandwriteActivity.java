/*
 * Lets the user draw with a finger on a white bitmap that is a third as tall as the screen is
 * wide, then attaches that bitmap to the selected order item. Touches draw line segments onto the
 * bitmap through a canvas that wraps it. OK either adds a new HandwriteItem under a selected PLU
 * or replaces the bitmap of a selected HandwriteItem.
 */
package com.quarera.phoenix2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.BaseActivity;
import app.order.HandwriteItem;
import app.order.OrderItem;
import app.order.OrderTrack;
import app.order.PluItem;

public class HandwriteActivity extends BaseActivity implements View.OnTouchListener {
    private ImageView imageView;
    private Paint paint = new Paint();
    /**
     * End of the previous segment. Each touch event draws from here to the new point and then
     * moves this point there.
     */
    private PointF lastPoint = new PointF();
    private PointF currentPoint = new PointF();
    private Canvas canvas;
    private Bitmap bitmap;

    private void drawStroke(MotionEvent event)
    {
        currentPoint.set(event.getX(), event.getY());
        canvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, paint);
        lastPoint.set(currentPoint);
        imageView.invalidate();
    }

    @Override
    public void onBackPressed()
    {
        // Detaches the bitmap from the view before leaving, as cancel and OK also do.
        imageView.setImageDrawable(null);
        super.onBackPressed();
    }

    public void onClickCancel(View view)
    {
        imageView.setImageDrawable(null);
        finish();
    }

    public void onClickClear(View view)
    {
        canvas.drawColor(Color.WHITE);
        imageView.invalidate();
    }

    public void onClickOk(View view)
    {
        // Any other kind of selected item gets nothing, but the screen still closes.
        OrderItem orderItem = OrderTrack.getInstance().getSelectedItem();
        if (orderItem instanceof PluItem) {
            PluItem pluItem = (PluItem) orderItem;
            HandwriteItem handwriteItem = new HandwriteItem(bitmap);
            // The new child takes its parent's subsidiary number.
            handwriteItem.setSubsidiary(pluItem.getSubsidiary());
            pluItem.addChild(handwriteItem);
        } else if (orderItem instanceof HandwriteItem) {
            HandwriteItem handwriteItem = (HandwriteItem) orderItem;
            handwriteItem.setBitmap(bitmap);
        }
        imageView.setImageDrawable(null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_handwrite);

        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is a hundredth of the screen width, so 1080 pixels gives 10.
        int strokeWidth = getResources().getDisplayMetrics().widthPixels / 100;
        paint.setStrokeWidth(strokeWidth);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        // A display 1080 pixels wide gives a bitmap of 1080 by 360.
        int height = width / 3;

        imageView = findViewById(R.id.image);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        imageView.setLayoutParams(layoutParams);

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(this);

        // Strokes and clears draw into the bitmap through this canvas, and the view shows that
        // same bitmap, so invalidate is enough to refresh it.
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastPoint.set(event.getX() - 1, event.getY() - 1);  // Offset so a single tap still draws a dot
            // fall through
        case MotionEvent.ACTION_MOVE:
        // Down, move and up all draw a segment from the last point, so each stroke is drawn as a
        // chain of connected lines.
        case MotionEvent.ACTION_UP:
            drawStroke(event);
            break;
        }
        // Always consumes the event so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }
}
