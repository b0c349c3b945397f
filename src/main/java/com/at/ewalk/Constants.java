package com.at.ewalk;

/**
 * Both flags are false, so neither the pro nor dialog override applies.
 */
public class Constants {
	
    /**
     * Whether to consider the development version as the pro version or not.
     */
	public static final boolean CONSIDER_DEV_VERSION_AS_PRO = false;

    /**
     * Whether to force "What's up?" dialog to appear.
     */
	public static final boolean FORCE_WHATS_UP_DIALOG_TO_SHOW = false;
}
