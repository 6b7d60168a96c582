/*
 * Builds an extra Application of a named class inside the running process by reading
 * ActivityThread internals through reflection. makeApplication takes the current ActivityThread's
 * Instrumentation and its application list. It unwraps the app context, has Instrumentation create
 * the Application with HookUtil's class loader, runs onCreate and adds the new object to the list.
 * With forceCreate it also installs the new object as the process's application on the package
 * info, the base context and the ActivityThread.
 */
package com.zenvono.pay.utils;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;

import com.zenvono.pay.Reflect;

import java.util.List;

public class HookUtil {

    /**
     * Same as the three-argument form with forceCreate false, so the process's current application
     * stays in place.
     */
    public static Application makeApplication(final Context context, final String applicationClass) {
        return makeApplication(context,applicationClass,false);
    }
    public static Application makeApplication(final Context context, final String applicationClass, final boolean forceCreate) {
        final Context appContext = context.getApplicationContext();
        final Object mainThread = Reflect.invokeStaticMethod(Reflect.classFrom("android.app.ActivityThread"),
                "currentActivityThread", new Class<?>[0], new Object[0]);
        final Instrumentation mInstrumentation = (Instrumentation) Reflect
                .getFieldValue(mainThread, "mInstrumentation");
        final List<Application> mAllApplications = (List<Application>) Reflect
                .getFieldValue(mainThread, "mAllApplications");
        Application app = null;
        // Without an Instrumentation nothing is built and null is returned.
        if (mInstrumentation != null) {
            try {
                // unwrap down to the innermost base context
                Context baseContext = appContext;
                // Stops at the first context that is not a ContextWrapper or whose base is null.
                // Both mPackageInfo and setOuterContext are later applied to this unwrapped
                // context.
                while (baseContext instanceof ContextWrapper) {
                    Context next = ((ContextWrapper) baseContext).getBaseContext();
                    if (next == null) {
                        break;
                    }
                    baseContext = next;
                }
                app = mInstrumentation.newApplication(HookUtil.class.getClassLoader(),
                        applicationClass, baseContext);

                app.onCreate();
                if (mAllApplications != null) {
                    mAllApplications.add(app);
                }

                if (forceCreate) {
                    Object mPackageInfo = Reflect.getFieldValue(baseContext, "mPackageInfo");

                    Reflect.setFieldValue(mPackageInfo, "mApplication", app);
                    Reflect.invokeMethod(baseContext, "setOuterContext", new Class[]{Context.class},
                            new Object[]{app});
                    Reflect.setFieldValue(mainThread, "mInitialApplication", app);
                }

                return app;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return app;
    }
}
