/*
 * Binds the shared settings activity to this app's TabReorder activity through its single class
 * hook.
 */
package com.beldabex.mio.activity;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldabex.aploadsegment.activity.SettingsAbstract;

public class Settings extends SettingsAbstract {
    @Override
    protected Class<? extends SherlockActivity> getTabReorderClass() {
        return TabReorder.class;
    }
}
