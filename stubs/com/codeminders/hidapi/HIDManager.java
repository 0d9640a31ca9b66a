// Stand-in for javahidapi and one NUScope board: the board is the one device listed.
package com.codeminders.hidapi;

public class HIDManager {
	public static HIDManager getInstance() {
		return new HIDManager();
	}

	/**
	 * One fixed device here, while javahidapi lists those attached.
	 */
	public HIDDeviceInfo[] listDevices() {
		return new HIDDeviceInfo[] { new HIDDeviceInfo() };
	}
}
