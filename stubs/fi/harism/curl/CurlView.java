// Stand-in for fi.harism.curl.CurlView, a page-curl OpenGL view (not served): a plain view.
package fi.harism.curl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CurlView extends View {
    public CurlView(Context context) {
        super(context);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
