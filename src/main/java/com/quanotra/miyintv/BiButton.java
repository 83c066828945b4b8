/*
 * Button whose XML text is replaced with bilingual text as it is inflated. init reads the text
 * attribute as a resource id, falls back to the inline literal when there is none, reads tag to
 * pick the stacked layout and hands all three to Bi.apply. All-caps is then turned off.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/** 直接用 Button 标签覆盖用，把它的文字换成中/灰英（同 BiTextView，tag="stack" 可换行） */
public class BiButton extends Button {
    private int zhResId = 0;
    private String zhLiteral = null;
    private boolean stack = false;

    /**
     * Built in code with no attributes, so init is skipped and the text stays as set.
     */
    public BiButton(Context c) { super(c); }

    public BiButton(Context c, AttributeSet a) {
        super(c, a);
        init(a);
    }

    public BiButton(Context c, AttributeSet a, int d) {
        super(c, a, d);
        init(a);
    }

    private void init(AttributeSet a) {
        TypedArray ta1 = getContext().obtainStyledAttributes(a, new int[]{ android.R.attr.text });
        // 0 when the text attribute is missing or is an inline literal rather than a reference.
        zhResId = ta1.getResourceId(0, 0);
        ta1.recycle();
        TypedArray ta2 = getContext().obtainStyledAttributes(a, new int[]{ android.R.attr.tag });
        stack = "stack".equals(ta2.getString(0));
        ta2.recycle();
        if (zhResId == 0) {
            CharSequence inline = getText();
            if (inline != null && inline.length() > 0) zhLiteral = inline.toString();
        }
        Bi.apply(this, zhResId, zhLiteral, stack);
        // Without this, the button's default caps would change the text set above.
        setAllCaps(false);
    }
}
