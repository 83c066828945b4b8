/*
 * Loads cover bitmaps into ImageViews asynchronously. A URL found in the shared LRU cache is shown
 * at once; otherwise one of four worker threads downloads and downscales the image and posts it
 * back to the main thread. Each call tags the view with its URL, and a posted result is applied
 * only if the tag still matches, so a recycled view does not show an older request's image. The
 * optional cookie provider supplies a Cookie header for both HTTP requests made per image. Failed
 * downloads are not cached, so a later call retries them.
 */
package com.quanotra.miyintv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 封面异步加载（不引第三方库）：内存 LRU 缓存 + 线程池下载 + 主线程回填。
 * ImageView 被复用时用 tag 校验，避免串图。加载前/失败时显示占位。
 */
public class ImageLoader {

    // 缓存按解码后的像素字节数记账，预算 28MB
    private static final int MAX_BYTES = 28 * 1024 * 1024;
    /**
     * sizeOf counts decoded bytes, so the 28 MB budget limits pixel memory. For example, a 640×640
     * ARGB_8888 bitmap counts 1 638 400 bytes.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(MAX_BYTES) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    /**
     * At most four downloads run at once, and further requests queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 图片请求附带的 Cookie 来源 */
    public interface CookieProvider { String cookie(); }
    /**
     * Shared by all loads and read on the worker threads at each request.
     */
    private static CookieProvider cookieProvider;
    public static void setCookieProvider(CookieProvider p) { cookieProvider = p; }

    /**
     * @param url         封面/头像地址；空则直接显示占位
     * @param imageView   目标封面
     * @param placeholder 占位视图（无图或加载中时显示，可为 null）
     */
    public static void load(final String url, final ImageView imageView, final TextView placeholder) {
        if (imageView == null) return;
        // Null becomes "" so the tag is always set, which also makes any pending result for this
        // view fail the tag check.
        final String key = url == null ? "" : url;
        imageView.setTag(key);

        if (url == null || url.isEmpty()) {
            imageView.setImageDrawable(null);
            if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
            return;
        }

        // Cache keys are the exact URL string.
        Bitmap hit = CACHE.get(url);
        if (hit != null) {
            imageView.setImageBitmap(hit);
            if (placeholder != null) placeholder.setVisibility(View.GONE);
            return;
        }

        // Cleared on a cache miss so a recycled view does not keep showing its previous image
        // during the download.
        imageView.setImageDrawable(null);
        if (placeholder != null) placeholder.setVisibility(View.VISIBLE);

        POOL.execute(() -> {
            Bitmap bmp = download(url);
            if (bmp == null) return;   // 失败保留占位
            CACHE.put(url, bmp);
            MAIN.post(() -> {
                // Compares against the view's latest tag. If the view was rebound to another URL
                // in the meantime, the bitmap stays cached but is not shown.
                if (url.equals(imageView.getTag())) {     // 还是这格的图才填
                    imageView.setImageBitmap(bmp);
                    if (placeholder != null) placeholder.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Makes two requests: the first reads only the dimensions, and the second decodes with the
     * chosen sample size. A non-200 answer to the first returns null.
     */
    private static Bitmap download(String urlStr) {
        HttpURLConnection conn = null;
        try {
            // 第一次只看尺寸（不进内存），决定采样率
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            if (cookieProvider != null) {
                String ck = cookieProvider.cookie();
                if (ck != null && !ck.isEmpty()) conn.setRequestProperty("Cookie", ck);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in1 = conn.getInputStream();
            BitmapFactory.decodeStream(in1, null, bounds);
            in1.close();
            conn.disconnect();

            // 按 2 的幂采样，把长边压到约 640px 以内
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            while (longEdge / sample > 640) sample *= 2;

            // 第二次真正解码
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            if (cookieProvider != null) {
                String ck = cookieProvider.cookie();
                if (ck != null && !ck.isEmpty()) conn.setRequestProperty("Cookie", ck);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in2 = conn.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which load treats as a
                // failure.
                return BitmapFactory.decodeStream(in2, null, opts);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects whichever connection is current, including after an early return or an
            // exception.
            if (conn != null) conn.disconnect();
        }
    }
}
