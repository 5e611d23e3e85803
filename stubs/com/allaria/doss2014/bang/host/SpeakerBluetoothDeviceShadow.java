/*
 * Robolectric shadow of BluetoothDevice (listed in robolectric.properties): adds the insecure
 * RFCOMM socket that Robolectric lacks and hands every RFCOMM socket to the speaker stand-in.
 */
package com.allaria.doss2014.bang.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SpeakerBluetoothDeviceShadow extends ShadowBluetoothDevice {

	/**
	 * Unlike Android, where this socket skips authentication and encryption, here it is the
	 * ordinary socket, handed to the speaker in the same way.
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return createRfcommSocketToServiceRecord(uuid);
	}

	@RealObject
	private BluetoothDevice device;

	/** The speaker takes a socket to its own device; no device answers on another. */
	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		if (Speaker.current != null && Speaker.current.device == device)
			Speaker.current.attach(socket);
		else
			Speaker.refuse(socket);
		return socket;
	}
}
