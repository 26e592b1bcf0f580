// Stands in for de.ankri.views.AutoScaleTextView: a TextView that shrinks its text size until the
// text fits on one line of the view's width.
package de.ankri.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoScaleTextView extends TextView {

    private static final float MIN_TEXT_SIZE_PX = 8f;
    private float preferredTextSize;

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferredTextSize = getTextSize();
        setSingleLine();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText(getText().toString(), w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    private void refitText(String text, int viewWidth) {
        if (viewWidth <= 0 || preferredTextSize == 0) return;
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        Paint probe = new Paint(getPaint());
        float size = preferredTextSize;
        probe.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && probe.measureText(text) > available) {
            size -= 1f;
            probe.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
