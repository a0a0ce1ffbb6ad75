package com.pritetec;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Mends Robolectric's stand-in for the USB host: its releaseInterface throws a NullPointerException
 * on an interface that was never claimed, where a real connection returns false. Startek_DeviceHandler
 * releases before it claims.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUnclaimedUsbDeviceConnection extends ShadowUsbDeviceConnection {
	/**
	 * One flag for the whole connection, so only one claimed interface is tracked at a time.
	 */
	private boolean claimed;

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		claimed = super.claimInterface(intf, force);
		return claimed;
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface intf) {
		if (!claimed) {
			return false;
		}
		// Cleared before releasing, so a second release returns false.
		claimed = false;
		return super.releaseInterface(intf);
	}
}
