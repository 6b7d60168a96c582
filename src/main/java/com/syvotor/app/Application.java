/*
 * Initializes the pay SDK at process start, before any activity uses it.
 */
package com.syvotor.app;

import com.zenvono.pay.ZenvoNoSDK;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ZenvoNoSDK.init(this);
    }
}
