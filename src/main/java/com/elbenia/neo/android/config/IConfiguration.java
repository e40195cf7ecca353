/*
 * Contract each build's configuration fulfils; the launcher and the settings helper start the
 * classes it returns, and TabletOverride has only OFF.
 */
package com.elbenia.neo.android.config;

/**
 * What differs between builds of the app: its first screen, its settings screen and its tablet
 * mode.
 */
public interface IConfiguration {
	enum TabletOverride {
		OFF
	}

	Class<?> getInitialActivity();

	Class<?> getSettingsActivity();

	TabletOverride getTabletOverride();
}
