/*
 * Paints a placeholder cover: a diagonal two-stop gradient whose hue and saturation come from the
 * seed's hash, plus the seed's first character or a note symbol. The same seed always gives the
 * same colours.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

/** 给卡片/封面写入渐变色块 + 名字首字母做占位 */
public class Art {

    public static void decorate(View v, TextView initial, String seed, float radiusDp) {
        if (v == null) return;
        // A null or empty seed uses a fixed 7, so all such placeholders look alike.
        int h = (seed == null || seed.isEmpty()) ? 7 : Math.abs(seed.hashCode());
        float hue = h % 360;
        // Worked example: h = 1000 gives hue 280, 1000 / 360 = 2, 2 % 3 = 2, so saturation 0.32 +
        // 0.16 = 0.48.
        float sat = 0.32f + ((h / 360) % 3) * 0.08f;
        int c1 = Color.HSVToColor(new float[]{hue, Math.min(1f, sat), 0.52f});
        // Second stop keeps the hue but is more saturated and darker.
        int c2 = Color.HSVToColor(new float[]{hue, Math.min(1f, sat + 0.14f), 0.24f});
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c1, c2});
        g.setCornerRadius(dp(v.getContext(), radiusDp));
        v.setBackground(g);
        if (initial != null) {
            String s = (seed == null) ? "" : seed.trim();
            initial.setText(s.isEmpty() ? "♪" : s.substring(0, 1));
        }
    }

    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
