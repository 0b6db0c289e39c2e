/*
 * Callback through which ConfigLoader hands a parsed, non-null Config to the UI thread.
 */
package com.beldabex.aploadsegment.config;

import com.beldabex.aploadsegment.model.config.Config;

/**
 * Event raised when finishes loading the XML configuration.
 * 
 */
public interface ConfigurationListener {
	void onConfigurationAvailable(Config config);
}
