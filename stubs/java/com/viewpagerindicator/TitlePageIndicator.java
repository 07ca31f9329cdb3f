/*
 * Stand-in for com.viewpagerindicator.TitlePageIndicator (ViewPagerIndicator is not served here).
 * A strip above a ViewPager showing the adapter's page titles: the current page's title in the middle
 * in the selected colour over a triangle, its neighbours' titles at the sides; it follows the pager as
 * it is swiped. Only the members the app calls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    public enum IndicatorStyle {
        Triangle
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private final float padding;
    private final float footerHeight;
    private ViewPager viewPager;
    private IndicatorStyle footerIndicatorStyle = IndicatorStyle.Triangle;
    private int textColor = 0xFFAAAAAA;
    private int selectedColor = 0xFF000000;
    private int currentPage;
    private float pageOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        footerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        footerPaint.setStyle(Paint.Style.FILL);
    }

    public void setFooterIndicatorStyle(IndicatorStyle indicatorStyle) {
        footerIndicatorStyle = indicatorStyle;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        // Accepts a pager that has no adapter, unlike ViewPagerIndicator, which throws
        // IllegalStateException for it; here such a pager just makes onDraw return without
        // drawing.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (viewPager != null)
            currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setCurrentItem(int item) {
        // With no pager bound, this throws NullPointerException, where the library throws
        // IllegalStateException.
        viewPager.setCurrentItem(item);
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int height = (int) Math.ceil(getPaddingTop() + padding + metrics.descent - metrics.ascent + padding
                + footerHeight + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0)
            return;

        int width = getWidth();
        int selected = pageOffset > 0.5f ? currentPage + 1 : currentPage;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = getPaddingTop() + padding - metrics.ascent;
        float halfWidth = width / 2f;

        for (int page = Math.max(0, currentPage - 1); page <= Math.min(count - 1, currentPage + 1); page++) {
            float distance = page - currentPage - pageOffset;
            if (Math.abs(distance) > 1)
                continue;
            CharSequence title = adapter.getPageTitle(page);
            String text = title != null ? title.toString() : "";
            textPaint.setTypeface(page == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setColor(page == selected ? selectedColor : textColor);
            float textWidth = textPaint.measureText(text);
            float left = halfWidth + distance * halfWidth - textWidth / 2;
            left = Math.max(getPaddingLeft() + padding, Math.min(width - getPaddingRight() - padding - textWidth, left));
            canvas.drawText(text, left, baseline, textPaint);
        }

        float bottom = getHeight() - getPaddingBottom();
        footerPaint.setColor(selectedColor);
        canvas.drawRect(0, bottom - footerHeight / 3, width, bottom, footerPaint);
        if (footerIndicatorStyle == IndicatorStyle.Triangle) {
            triangle.reset();
            triangle.moveTo(halfWidth, bottom - footerHeight);
            triangle.lineTo(halfWidth + footerHeight, bottom);
            triangle.lineTo(halfWidth - footerHeight, bottom);
            triangle.close();
            canvas.drawPath(triangle, footerPaint);
        }
    }
}
