package com.zenvono.pay.api;

import android.content.Intent;
import android.os.Bundle;

import net.jaltador.small.Small;

/**
 * Empty implementation of Small.ActivityLifecycle, so a subclass overrides only the callbacks it
 * needs. activityOnCreate is final and cannot be overridden.
 */
public class ActivityLifecycleDefault implements Small.ActivityLifecycle {
    @Override
    public final void activityOnCreate(Bundle savedInstanceState) {
    }

    @Override
    public void activityOnStart() {
    }

    @Override
    public void activityOnResume() {
    }

    @Override
    public void activityOnPause() {
    }

    @Override
    public void activityOnStop() {
    }

    @Override
    public void activityOnDestroy() {
    }

    @Override
    public void activityOnRestart() {
    }

    @Override
    public void activityOnResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void activityOnNewIntent(Intent intent) {
    }
}
