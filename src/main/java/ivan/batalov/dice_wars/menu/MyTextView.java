/*
 * A TextView whose height is set to that of its grandparent when the grandparent is a ScrollView,
 * so it fills the scroll area's height; in any other place it measures like a normal TextView.
 */
package ivan.batalov.dice_wars.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent().getParent();
        if (parent != null) {
            // Inside a ScrollView, take the height of the ScrollView
            if (parent instanceof ScrollView) {
                int parentHeight = parent.getMeasuredHeight();
                // The normal measure still runs first because it supplies the width. Only the
                // height is replaced, using whatever height the ScrollView last measured, which is
                // 0 before its first measure.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(getMeasuredWidth(), parentHeight);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
