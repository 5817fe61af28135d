/*
 * Action names of the status broadcasts that SwitchReceiver.sendStatus sends, one per switch.
 */
package com.evrotia.goscreenlock.theme.venus.switcher.actions;

/**
 * Status broadcasts of the switches. Each carries "STATUS": 1 on, 0 off; for the ringer 0 means
 * ring and 1 silent.
 */
public final class SwitchActions {
	public static final String WIFI = "venus_switch_wifi_change";
	public static final String GPRS = "venus_switch_gprs_change";
	public static final String RINGER = "venus_switch_ringer_change";
	public static final String FLASH_LIGHT = "venus_flash_light_change";
	public static final String BLUETOOTH = "venus_switch_blue_tooth_change";

	/**
	 * All five actions in one array, in the same order as the constants above.
	 */
	public static final String[] ACTIONS = { WIFI, GPRS, RINGER, FLASH_LIGHT, BLUETOOTH };
}
