// Stand-in for com.itsronald.widget.ViewPagerIndicator (not served by any registry here). Added to
// a support ViewPager as a decor child (@ViewPager.DecorView, so it is not taken for a page), it
// draws one dot per page of the pager's adapter, the current page's dot highlighted, and redraws
// when the page changes. Radius and padding are in pixels.
package com.itsronald.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

@ViewPager.DecorView
public class ViewPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final Rect dots = new Rect();
    private int gravity = Gravity.CENTER;
    private int dotRadius = 8;
    private int dotPadding = 8;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    /** Places the row of dots inside the view, as android.view.Gravity flags. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setDotRadius(int radius) {
        dotRadius = radius;
        requestLayout();
    }

    /** Space between two dots. */
    public void setDotPadding(int padding) {
        dotPadding = padding;
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewPager pager = getPager();
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewPager pager = getPager();
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.max(getSuggestedMinimumHeight(), 2 * dotRadius + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(Math.max(getSuggestedMinimumWidth(), rowWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewPager pager = getPager();
        int count = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        if (count == 0) {
            return;
        }
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Gravity.apply(gravity, rowWidth(), 2 * dotRadius, bounds, dots);
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.getCurrentItem() ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(dots.left + dotRadius + i * (2 * dotRadius + dotPadding), dots.centerY(), dotRadius, paint);
        }
    }

    private int rowWidth() {
        ViewPager pager = getPager();
        int count = pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        return count == 0 ? 0 : count * 2 * dotRadius + (count - 1) * dotPadding;
    }

    private ViewPager getPager() {
        ViewParent parent = getParent();
        return parent instanceof ViewPager ? (ViewPager) parent : null;
    }
}
