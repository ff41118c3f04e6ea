/*
 * Stand-in for androidx.constraintlayout.widget.ConstraintLayout, which comes as an AAR this
 * build can't use. It does only what the project asks of it: each child is measured at the size
 * it wants and placed at its horizontal and vertical bias within the layout, 0.5 (the
 * middle) unless set; bias 0, 1 is the bottom-left corner.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup
{
    public ConstraintLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = Math.round((right - left - width) * params.horizontalBias);
            int y = Math.round((bottom - top - height) * params.verticalBias);
            child.layout(x, y, x + width, y + height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
    {
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params)
    {
        return new LayoutParams(params);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        // Horizontal and vertical bias: 0 puts the child at the left or top, 1 at the right or
        // bottom.
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(int width, int height)
        {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }
    }
}
