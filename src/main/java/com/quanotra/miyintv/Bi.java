/*
 * Builds bilingual text by reading the same string resource through a context forced to simplified
 * Chinese and one forced to English, then joining the two into one span with a smaller, tinted
 * English part. Callers holding a resource id go through setRes or apply; a Chinese literal is
 * turned back into English by lookup, which scans every field of the app's generated string class.
 * Failures are swallowed: the lookups return null and the setters fall back to Chinese only, or
 * leave the text as it was.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

/** 双语工具：实时取中/英文资源 + 把两段文本拼成「中 灰英」双语 */
public final class Bi {
    private Bi() {}

    public static Context zhCtx(Context c) {
        // The configuration is copied so the app's own configuration stays unchanged.
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocale(Locale.SIMPLIFIED_CHINESE);
        return c.createConfigurationContext(cfg);
    }

    public static Context enCtx(Context c) {
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.setLocale(Locale.ENGLISH);
        return c.createConfigurationContext(cfg);
    }

    /** 「中 灰英」双语：英文缩小+灰色。stacked 时英文换到下方 */
    public static SpannableString build(CharSequence zh, CharSequence en, boolean stacked) {
        String sep = stacked ? "\n" : "　";
        SpannableString ss = new SpannableString(zh + sep + en);
        // Start of the English part, e.g. a two-character Chinese text plus a one-character
        // separator gives 3, and both spans run from 3 to the end.
        int s = zh.length() + sep.length();
        ss.setSpan(new RelativeSizeSpan(stacked ? 0.62f : 0.68f), s, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(0xFF9AB0C8), s, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /** 按资源名取英文 */
    public static String enOf(Context c, String entryName) {
        try {
            Context en = enCtx(c);
            // Looked up by entry name in the English context; 0 means no such string, so null is
            // returned.
            int id = en.getResources().getIdentifier(entryName, "string", c.getPackageName());
            return id != 0 ? en.getString(id) : null;
        } catch (Throwable t) { return null; }
    }

    /** 把「中文字面值」反查成英文 */
    public static String lookup(Context c, String zhText) {
        try {
            Context zh = zhCtx(c), en = enCtx(c);
            // Each field of the generated string class holds a string resource id, read by
            // reflection.
            Class<?> R = Class.forName(c.getPackageName() + ".R$string");
            for (Field f : R.getFields()) {
                String zhValue;
                try {
                    int id = f.getInt(null);
                    zhValue = zh.getResources().getString(id);
                } catch (Throwable ign) { continue; }
                // The first field whose Chinese value matches wins when several resources share
                // the same text.
                if (zhText.equals(zhValue)) {
                    int enId = en.getResources().getIdentifier(
                            f.getName(), "string", c.getPackageName());
                    return enId != 0 ? en.getString(enId) : null;
                }
            }
        } catch (Throwable t) { }
        return null;
    }

    // ===== 绑定 API =====

    /** 拼「中 灰英」一次性设置；无英文时只设中文 */
    public static void set(TextView tv, String zh, String en) {
        if (en == null || en.isEmpty()) tv.setText(zh);
        else tv.setText(build(zh, en, false));
    }

    /** 直接取资源 id：运行时取中/英，拼双语 */
    public static void setRes(TextView tv, int zhResId) {
        try {
            String entry = tv.getContext().getResources().getResourceEntryName(zhResId);
            String zh = zhCtx(tv.getContext()).getResources().getString(zhResId);
            String en = enOf(tv.getContext(), entry);
            // A value the same in both languages, such as an untranslated one, is shown once.
            if (en == null || en.equals(zh)) tv.setText(zh);
            else tv.setText(build(zh, en, false));
        } catch (Throwable t) { tv.setText(zhResId); }
    }

    /** 给 BiTextView/BiButton 用：res 优先；否则用中文字面值反查英文 */
    public static void apply(TextView tv, int zhResId, String zhLiteral, boolean stacked) {
        try {
            String zh, en;
            // A resource id takes priority over the literal.
            if (zhResId != 0) {
                String entry = tv.getContext().getResources().getResourceEntryName(zhResId);
                zh = zhCtx(tv.getContext()).getResources().getString(zhResId);
                en = enOf(tv.getContext(), entry);
            } else if (zhLiteral != null && zhLiteral.length() > 0) {
                zh = zhLiteral;
                en = lookup(tv.getContext(), zhLiteral);
            } else return;
            if (zh == null) return;
            if (en == null || en.isEmpty() || en.equals(zh)) tv.setText(zh);
            else tv.setText(build(zh, en, stacked));
        } catch (Throwable ignored) { }
    }
}
