/*
 * Parses LRC lyric text into time-sorted lines and draws a window of them centred on the line the
 * playback position has reached. setLrc fills the parallel times and lines lists and resets the
 * current index. update moves that index and redraws only when it changes, and onDraw reads both
 * lists. Text without usable time tags is kept as plain lines with an empty times list, which
 * onDraw shows as a static centred block and update ignores.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 歌词显示：根据播放进度滚动到当前句。 */
public class LyricsView extends View {
    /**
     * Matches tags such as [01:02.45] or [1:2:5]: 1–3 digit minutes, 1–2 digit seconds and an
     * optional 1–3 digit fraction after '.' or ':'.
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> times = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    /**
     * Subtracted from the player position in update; setLrc sets it per lyric.
     */
    private long offsetMs = 0;
    /**
     * Index into lines of the highlighted line; -1 before the first timestamp is reached.
     */
    private int current = -1;
    private float density;

    public LyricsView(Context c) { super(c); init(); }
    public LyricsView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        paint.setColor(0xFF93A3BA);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    public void setLrc(String lrc) { setLrc(lrc, 0); }

    public void setLrc(String lrc, long offsetMs) {
        this.offsetMs = offsetMs;
        times.clear();
        lines.clear();
        current = -1;
        String raw = lrc == null ? "" : lrc.trim();
        if (raw.isEmpty()) { invalidate(); return; }

        List<Entry> entries = new ArrayList<>();
        for (String line : raw.split("\n")) {
            Matcher m = TIME.matcher(line);
            List<Long> ts = new ArrayList<>();
            int lastEnd = 0;
            long last = -1;
            while (m.find()) {
                int min = Integer.parseInt(m.group(1));
                int sec = Integer.parseInt(m.group(2));
                String msStr = m.group(3);
                int ms = 0;
                if (msStr != null) {
                    // Pads the fraction to milliseconds: '5' becomes 500, '45' becomes 450, '123'
                    // stays 123; e.g. [01:02.45] gives 60000 + 2000 + 450 = 62450 ms.
                    if (msStr.length() == 1) msStr = msStr + "00";
                    else if (msStr.length() == 2) msStr = msStr + "0";
                    ms = Integer.parseInt(msStr.substring(0, 3));
                }
                long abs = min * 60000L + sec * 1000L + ms;
                ts.add(abs);
                last = abs;
                lastEnd = m.end();
            }
            // The lyric text is whatever follows the last tag, so [00:10.00][00:40.00]Hi yields
            // two entries "Hi" at 10000 and 40000 ms; lines holding only tags are dropped.
            String text = line.substring(Math.min(lastEnd, line.length())).trim();
            if (last >= 0 && !text.isEmpty()) {
                for (long t : ts) entries.add(new Entry(t, text));
            }
        }
        // With no timed line found, non-blank lines are kept as they are and times stays empty,
        // which selects the untimed layout in onDraw.
        if (entries.isEmpty()) {
            for (String l : raw.split("\n")) {
                String t = l.trim();
                if (!t.isEmpty()) lines.add(t);
            }
            invalidate();
            return;
        }
        // The sort is stable, so lines sharing a timestamp keep file order; times and lines are
        // then filled in step and share indices.
        Collections.sort(entries, (a, b) -> Long.compare(a.time, b.time));
        for (Entry e : entries) { times.add(e.time); lines.add(e.text); }
        invalidate();
    }

    /** 传入播放器绝对毫秒位置（自动减去 offset）。 */
    public void update(long positionMs) {
        // Scans the sorted times for the last one at or before pos + 150 ms, so a line shows
        // slightly early; e.g. times [1000, 5000] and pos 4860 select index 1 since 5010 >= 5000,
        // and before the first time idx stays -1.
        if (times.isEmpty()) return;
        long pos = positionMs - offsetMs;
        int idx = -1;
        for (int i = 0; i < times.size(); i++) {
            if (times.get(i) <= pos + 150) idx = i; else break;
        }
        if (idx != current) { current = idx; invalidate(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        float cx = w / 2f;
        // Size scales with height but never drops below 18 dp; for h = 700 px at density 1 it is
        // max(18, 50) = 50.
        float baseSize = Math.max(18 * density, h / 14f);
        if (lines.isEmpty()) {
            paint.setColor(0xFF5E6D82);
            paint.setTextSize(baseSize * 0.8f);
            canvas.drawText("暂无歌词", cx, h / 2f, paint);
            return;
        }
        if (times.isEmpty()) {
            paint.setColor(0xFF93A3BA);
            paint.setTextSize(baseSize * 0.80f);
            float lh = Math.min(baseSize * 1.5f, h / 6f);
            // At least 3 slots are laid out, but the loop also stops at lines.size(); when more
            // lines exist than fit, only the leading ones are drawn.
            int shown = Math.max(3, Math.min(lines.size(), (int) (h / lh)));
            float startY = h / 2f - (shown - 1) * lh / 2f;
            for (int i = 0; i < shown && i < lines.size(); i++) {
                canvas.drawText(ellipsize(lines.get(i), paint, w - 12), cx, startY + i * lh, paint);
            }
            return;
        }
        // Before the first timestamp the first line is drawn highlighted.
        int c = Math.max(current, 0);
        float lh = Math.min(baseSize * 1.55f, h / 7.2f);
        // Lines shown on each side of the current one, clamped to 2–4; for h = 700 and base 50, lh
        // = min(77.5, 97.2) = 77.5 and spread = (int)(700 / 155) - 1 = 3, so 7 lines.
        int spread = Math.max(2, Math.min(4, (int) (h / (lh * 2)) - 1));
        for (int i = -spread; i <= spread; i++) {
            int li = c + i;
            if (li < 0 || li >= lines.size()) continue;
            float dist = Math.abs(i);
            if (i == 0) {
                paint.setColor(0xFF7AA2FF);
                paint.setTextSize(baseSize * 1.22f);
                paint.setFakeBoldText(true);
            } else {
                // Neighbours fade to alpha E0, 99 and 55 and shrink to 90%, 80% and 70% of the
                // base size with distance.
                int a = dist == 1 ? 0xE0 : (dist == 2 ? 0x99 : 0x55);
                paint.setColor((a << 24) | 0xA9BBD4);
                paint.setTextSize(baseSize * (1.0f - Math.min(dist, 3f) * 0.10f));
                paint.setFakeBoldText(false);
            }
            canvas.drawText(ellipsize(lines.get(li), paint, w - 12), cx,
                    h / 2f + i * lh, paint);
        }
        // Cleared because the loop can end on a skipped index that never reset it, and the empty
        // and untimed branches of the next draw do not set it.
        paint.setFakeBoldText(false);
    }

    private String ellipsize(String s, TextPaint p, float maxW) {
        // Cuts the text to maxW with a trailing ellipsis; callers pass the view width minus 12 px.
        return TextUtils.ellipsize(s, p, maxW, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Keeps time and text together while sorting before they are split into the parallel lists.
     */
    private static class Entry { final long time; final String text; Entry(long t, String x) { time = t; text = x; } }
}
