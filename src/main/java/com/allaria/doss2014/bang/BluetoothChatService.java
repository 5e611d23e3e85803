/*
 * Keeps one Bluetooth SPP link with the speaker at a time, using up to three worker threads: one
 * accepts an incoming link, one opens an outgoing link, and one reads and writes once a socket is
 * up. Whichever of the first two gets a socket hands it to connected(). That method ends the other
 * threads, starts the reader, and reports the device name and then STATE_CONNECTED to the handler.
 * The thread fields and mState are changed only inside methods synchronized on this object. A
 * failed connect or a lost link sends a toast message and falls back to start(), which listens
 * again.
 */
package com.allaria.doss2014.bang;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The SPP (RFCOMM) link to the speaker that MainService drives: it listens for an incoming link,
 * connects to a device, and passes every read, write and state change to MainService's handler.
 */
public class BluetoothChatService {
	private static String TAG = "DOSS_BluetoothChatService";

	// Serial port profile UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The service record name that the server socket registers together with SPP_UUID.
	 */
	private static final String NAME = "BluetoothChat";

	// Connection states, reported to MainService's handler in arg1 of MESSAGE_STATE_CHANGE
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * Each thread field is null while that thread is not running, and a thread is cancelled before
	 * its reference is dropped.
	 */
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Every call posts a message, even when the state is unchanged, so the handler sees each
	 * transition in order.
	 */
	private synchronized void setState(int state) {
		Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(MainService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Drops any connecting or connected link and listens for an incoming one.
	 */
	public synchronized void start() {
		// The connecting and connected threads end here, but a running accept thread is kept, so
		// calling start() while already listening reuses the same server socket.
		dropLink();
		setState(STATE_LISTEN);
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}

	/**
	 * Opens an RFCOMM link to the device on a thread of its own; secure picks the secure or the
	 * insecure socket.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Any earlier attempt or open link is closed first, so only one outgoing attempt runs at a
		// time, while the accept thread keeps listening.
		dropLink();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// The new thread's state changes go through synchronized methods that wait for this lock,
		// so CONNECTING is posted before any result of the attempt.
		setState(STATE_CONNECTING);
	}

	/** Ends the connecting and the connected thread, if any. */
	private void dropLink() {
		// Runs only from synchronized methods of this class. Each cancel() closes its socket,
		// which makes the blocking connect or read throw and so ends that thread.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Cleared first so that dropLink() does not cancel the connect thread whose socket is
		// being handed over here, because that would close this very socket.
		mConnectThread = null;
		dropLink();
		// Closing the server socket also stops a second incoming link from being taken while this
		// one is up.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The name is posted before STATE_CONNECTED, so the handler already has it when it sees
		// the connected state.
		Message msg = mHandler.obtainMessage(MainService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		// Ends all threads and reports STATE_NONE, so nothing listens again until start() or
		// connect() is called.
		dropLink();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Writes only while connected; anything else is dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is picked under the lock but written to outside it, so a blocked write does
		// not hold up state changes. If the link drops in between, the write's IOException is only
		// logged.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(MainService.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MainService.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Both failure paths show a toast and then call start(), so the service ends up listening
	 * instead of staying CONNECTING or CONNECTED.
	 */
	private void connectionFailed() {
		sendToast("Unable to connect device");
		start();
	}

	private void connectionLost() {
		sendToast("Device connection was lost");
		start();
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			// If listen fails, the field stays null, and both run() and cancel() check for that.
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (mmServerSocket == null)
				return;
			while (mState != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					// accept() blocks until a link arrives. When cancel() closes the server
					// socket, accept() throws and the loop ends.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				// While listening or connecting, the socket goes to connected(), which sets
				// CONNECTED and so ends this loop. In any other state the extra socket is closed.
				synchronized (BluetoothChatService.this) {
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						try {
							socket.close();
						} catch (IOException e) {
							Log.e(TAG, "Could not close unwanted socket", e);
						}
					}
				}
			}
		}

		public void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		/**
		 * Set before the socket closes, so run() can tell a deliberate cancel from a real failure.
		 */
		private volatile boolean canceled = false;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				// The insecure socket skips authentication and encryption of the link.
				if (secure)
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				else
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			try {
				mmSocket.connect();
			} catch (Exception e) {
				// a connect that stop() or a new connect cancelled ends quietly
				if (!canceled) {
					// Only a genuine failure closes the socket and falls back to listening.
					cancel();
					connectionFailed();
				}
				return;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			canceled = true;
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean canceled = false;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					// Blocks until data arrives and returns at most 1024 bytes. A -1 at end of
					// stream becomes an IOException, so it takes the lost-link path.
					int bytes = mmInStream.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					// The buffer is reused by the next read, so each message gets its own copy.
					// For example, a 7-byte read posts a 7-byte array with arg1 7.
					byte[] copy = new byte[bytes];
					System.arraycopy(buffer, 0, copy, 0, bytes);
					mHandler.obtainMessage(MainService.MESSAGE_READ, bytes, -1, copy).sendToTarget();
				} catch (IOException e) {
					// A close by cancel() ends the loop quietly, while any other error reports a
					// lost link.
					if (!canceled)
						connectionLost();
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The bytes are echoed as MESSAGE_WRITE only after the flush succeeds.
				mHandler.obtainMessage(MainService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
