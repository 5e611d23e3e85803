/*
 * Robolectric shadow of BluetoothDevice (listed in robolectric.properties): adds the insecure
 * RFCOMM socket that Robolectric lacks and hands every RFCOMM socket to the speaker stand-in.
 */
package com.allaria.doss2014.bang.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SpeakerBluetoothDeviceShadow extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}

	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		if (Speaker.current != null)
			Speaker.current.attach(socket);
		return socket;
	}
}
