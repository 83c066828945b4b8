/*
 * TextView that turns its XML text into bilingual text as it is inflated, taking a string resource
 * first and the inline literal second, and stacking English below when tag is "stack". setBiText
 * serves text set at runtime and keeps the same stacked choice. Instances built in code have stack
 * false and no bilingual setup until setBiText is called.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一处绑定、永远双语的 TextView 万用件：
 *  - 写中文：android:text="@string/xxx" 或 android:text="中文字面值"
 *  - tag="stack" 英文换到下方独占一行（用于一列窄栏）
 */
public class BiTextView extends TextView {
    private int zhResId = 0;
    private String zhLiteral = null;
    private boolean stack = false;

    /**
     * No attributes here, so init is skipped and stack stays false.
     */
    public BiTextView(Context c) { super(c); }

    public BiTextView(Context c, AttributeSet a) {
        super(c, a);
        init(a);
    }

    public BiTextView(Context c, AttributeSet a, int d) {
        super(c, a, d);
        init(a);
    }

    private void init(AttributeSet a) {
        TypedArray ta1 = getContext().obtainStyledAttributes(a, new int[]{ android.R.attr.text });
        zhResId = ta1.getResourceId(0, 0);
        ta1.recycle();
        TypedArray ta2 = getContext().obtainStyledAttributes(a, new int[]{ android.R.attr.tag });
        stack = "stack".equals(ta2.getString(0));
        ta2.recycle();
        // The literal is read only when no resource id was found; it is the text the parent
        // constructor already set.
        if (zhResId == 0) {
            CharSequence inline = getText();
            if (inline != null && inline.length() > 0) zhLiteral = inline.toString();
        }
        Bi.apply(this, zhResId, zhLiteral, stack);
    }

    /** 动态文本：把中文与英文拼成双语设置 */
    public void setBiText(String zh, String en) {
        // A null Chinese text becomes an empty string, so the join below never shows the word
        // null.
        if (zh == null) zh = "";
        // A missing English text, or one the same as the Chinese, leaves a plain single-language
        // text.
        if (en == null || en.isEmpty() || en.equals(zh)) { setText(zh); return; }
        setText(Bi.build(zh, en, stack));
    }
}
