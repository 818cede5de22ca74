package com.mitarel.randomringtonesmanager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

//This is a custom view used to ensure that the views
//it represents remain square regardless of screen size

public class SquareImageView extends ImageView{

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so a measured width exists. The height spec is then
        // ignored and the height forced to equal the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

}
