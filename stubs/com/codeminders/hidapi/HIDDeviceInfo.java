// Stand-in for javahidapi and one NUScope board: its vendor and product ids.
package com.codeminders.hidapi;

public class HIDDeviceInfo {
	/**
	 * Fixed ids here, while javahidapi reports the device's own.
	 */
	public int getVendor_id() {
		return 1240;
	}

	public int getProduct_id() {
		return 0;
	}

	public HIDDevice open() {
		return new HIDDevice();
	}

	public String toString() {
		return "HIDDeviceInfo [vendor_id=" + getVendor_id() + ", product_id=" + getProduct_id() + ", product_string=" + HIDDevice.PRODUCT + "]";
	}
}
