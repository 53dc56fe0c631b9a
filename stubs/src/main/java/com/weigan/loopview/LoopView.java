// Stand-in for LoopView: a wheel picker holding string items and a selected index; dragging moves the selection.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int VISIBLE_ITEMS = 5;
    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private int selectedItem;
    private boolean loop = true;
    private OnItemSelectedListener listener;
    private float downY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF333333);
        dividerPaint.setColor(0xFFDDDDDD);
        setTextSize(16f);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setNotLoop() {
        loop = false;
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        if (selectedItem >= items.size()) selectedItem = Math.max(0, items.size() - 1);
        invalidate();
    }

    public void setInitPosition(int position) {
        if (position >= 0 && position < items.size()) selectedItem = position;
        invalidate();
    }

    public void setCurrentPosition(int position) {
        setInitPosition(position);
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    private float itemHeight() {
        return textPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), center = getHeight() / 2f;
        canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, dividerPaint);
        canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, dividerPaint);
        int n = items.size();
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2 && n > 0; offset++) {
            int index = selectedItem + offset;
            if (loop) index = ((index % n) + n) % n;
            if (index < 0 || index >= n) continue;
            textPaint.setAlpha(offset == 0 ? 255 : 120);
            canvas.drawText(items.get(index), getWidth() / 2f, center + offset * h - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    /**
     * Each drag of one item height moves the selection by one item at once, with no fling and no
     * scrolling animation; the library's wheel scrolls smoothly and can be flung.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((downY - event.getY()) / itemHeight());
                if (steps != 0 && !items.isEmpty()) {
                    downY -= steps * itemHeight();
                    int n = items.size(), target = selectedItem + steps;
                    target = loop ? ((target % n) + n) % n : Math.max(0, Math.min(n - 1, target));
                    if (target != selectedItem) {
                        selectedItem = target;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is called as soon as the finger lifts; the library calls it only
                // after the wheel has finished scrolling onto its item.
                if (listener != null && !items.isEmpty()) listener.onItemSelected(selectedItem);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
