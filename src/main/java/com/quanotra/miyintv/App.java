/*
 * Sets up the HTTP layer at process start and gives the image loader a callback that returns the
 * current cookie header.
 */
package com.quanotra.miyintv;

import android.app.Application;

/** 应用入口：初始化官方 HTTP、图片加载的 Cookie 提供者 */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        OfficialApi.init(this);
        ImageLoader.setCookieProvider(() -> OfficialApi.cookieHeader(this));
    }
}
