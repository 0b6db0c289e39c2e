/*
 * Ties the shared GCM intent service to this app by returning Splash from the overridden
 * getSplashClass hook.
 */
package com.beldabex.mio;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldabex.aploadsegment.GCMIntentServiceAbstract;
import com.beldabex.mio.activity.Splash;

public class GCMIntentService extends GCMIntentServiceAbstract {
    @Override
    public Class<? extends SherlockActivity> getSplashClass() {
        return Splash.class;
    }
}
