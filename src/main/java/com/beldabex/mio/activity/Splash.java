/*
 * Specializes the shared splash activity by returning Home from its getHomeClass hook.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldabex.aploadsegment.activity.SplashAbstract;

public class Splash extends SplashAbstract {
    @Override
    protected Class<? extends SherlockFragmentActivity> getHomeClass() {
        return Home.class;
    }

}
