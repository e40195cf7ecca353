/*
 * Holds one process-wide configuration. getConfiguration throws until initialize has stored a
 * context, then creates a NarutoConfiguration once and returns that same instance afterwards.
 */
package com.elbenia.neo.android.config;

import android.content.Context;

public final class Configuration {
	private static Context ctx;
	private static IConfiguration configuration;
	public static void initialize(Context ctx) {
		Configuration.ctx = ctx;
	}
	
	public static IConfiguration getConfiguration() {
		if (ctx == null) {
			throw new IllegalStateException("Initialize has not yet been called");
		} else if (configuration == null) {
			configuration = new NarutoConfiguration(ctx);
		}
		return configuration;
	}
}
