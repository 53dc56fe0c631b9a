// Stand-in for BannerViewPager: a ViewPager2 banner with looping, page clicks and a slider indicator.
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;
import java.util.List;

public class BannerViewPager<T, VH extends BaseViewHolder<T>> extends FrameLayout {
    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private final ViewPager2 pager;
    private BaseBannerAdapter<T, VH> adapter;
    private OnPageClickListener onPageClickListener;
    private boolean autoPlay = true;
    private int interval = 3000;
    private int sliderGap, indicatorHeight, normalWidth, checkedWidth, normalColor = 0x88FFFFFF, checkedColor = 0xFFFFFFFF;
    private final int[] indicatorMargin = new int[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getItemCount();
            // From the last page, autoplay jumps back to page 0 and scrolls across every page; the
            // library loops by default and keeps sliding forward onto the first page.
            if (count > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            postDelayed(this, interval);
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        sliderGap = indicatorHeight = normalWidth = checkedWidth = (int) (8 * density);
        indicatorMargin[3] = (int) (10 * density);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public BaseBannerAdapter<T, VH> getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseBannerAdapter<T, VH> adapter) {
        this.adapter = adapter;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Only the round-rect slider indicator is drawn, at the default scroll speed. */
    public void setIndicatorStyle(int style) {
    }

    public void setIndicatorSlideMode(int mode) {
    }

    public void setIndicatorSliderGap(int gap) {
        sliderGap = gap;
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
    }

    public void setIndicatorMargin(int left, int top, int right, int bottom) {
        indicatorMargin[0] = left;
        indicatorMargin[1] = top;
        indicatorMargin[2] = right;
        indicatorMargin[3] = bottom;
    }

    public void setIndicatorSliderWidth(int normal, int checked) {
        normalWidth = normal;
        checkedWidth = checked;
    }

    public void setIndicatorSliderColor(int normal, int checked) {
        normalColor = normal;
        checkedColor = checked;
    }

    public void setPageMargin(int margin) {
        pager.setPageTransformer(new MarginPageTransformer(margin));
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setScrollDuration(int scrollDuration) {
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        onPageClickListener = listener;
        if (adapter != null) adapter.pageClickListener = listener;
    }

    public void registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        pager.registerOnPageChangeCallback(callback);
    }

    public void create() {
        if (adapter == null) throw new IllegalStateException("setAdapter must be called before create");
        adapter.pageClickListener = onPageClickListener;
        pager.setAdapter(adapter);
        startLoop();
    }

    public void refreshData(List<T> list) {
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        invalidate();
        startLoop();
    }

    /**
     * Touching the pager does not pause autoplay here; the library stops the loop while a finger
     * is down and starts it again on release.
     */
    public void startLoop() {
        stopLoop();
        if (autoPlay && adapter != null && adapter.getItemCount() > 1) {
            postDelayed(loop, interval);
        }
    }

    public void stopLoop() {
        removeCallbacks(loop);
    }

    /**
     * Nothing here restarts the loop when the view is attached again; the library starts it again
     * in onAttachedToWindow.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count < 2) return;
        int current = pager.getCurrentItem();
        float width = normalWidth * (count - 1) + checkedWidth + sliderGap * (count - 1);
        float left = (getWidth() - width) / 2f + indicatorMargin[0] - indicatorMargin[2];
        float bottom = getHeight() - indicatorMargin[3];
        for (int i = 0; i < count; i++) {
            int w = i == current ? checkedWidth : normalWidth;
            paint.setColor(i == current ? checkedColor : normalColor);
            rect.set(left, bottom - indicatorHeight, left + w, bottom);
            canvas.drawRoundRect(rect, indicatorHeight / 2f, indicatorHeight / 2f, paint);
            left += w + sliderGap;
        }
    }
}
