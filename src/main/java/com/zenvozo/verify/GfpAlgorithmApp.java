/*
 * Connects to a fingerprint reader over a Bluetooth RFCOMM socket or a USB accessory, and turns
 * the reader's replies into Handler messages. apSendData writes one framed command to the open
 * link, trying Bluetooth first. Each link's receive thread feeds raw bytes into gfpReceive, which
 * builds whole frames in m_Received, decodes them by tag and posts them to m_Handler. bRun is set
 * when a command is sent and cleared when any reply arrives or a write fails.
 */
package com.zenvozo.verify;

import android.bluetooth.*;
import android.content.Context;
import android.os.Handler;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.function.BooleanSupplier;

public class GfpAlgorithmApp {
	public static final int IMAGE_WIDTH = 152, IMAGE_HEIGHT = 200, FP_SCORE = 40;
	public boolean bAuthFlag, bRun;
	public BluetoothAdapter _btAdapter;
	public BluetoothSocket bt_socket;
	public UartInterface uartInterface;
	private Handler m_Handler;
	private GfpVerifyWell m_Verify = new GfpVerifyWell();
	private byte[] m_Received = {};

	public GfpAlgorithmApp(Context context, Handler handler) {
		m_Handler = handler;
		uartInterface = new UartInterface(context, this);
		byte[] name = context.getPackageName().getBytes();
		bAuthFlag = m_Verify.AgloVerify(name, name.length) == 1;
	}

	public boolean gfpOpenBT() {
		_btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (_btAdapter != null && !_btAdapter.isEnabled()) {
			_btAdapter.enable();
		}
		return _btAdapter != null;
	}

	/**
	 * Returns 0 when connected, and -1 when there is no adapter or no bonded device with exactly
	 * that name. Returns -2 when creating or connecting the socket throws.
	 */
	public int gfpConnectBT(String name) {
		if (_btAdapter == null) {
			return -1;
		}
		for (BluetoothDevice device : _btAdapter.getBondedDevices()) {
			if (name.equals(device.getName())) {
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				try {
					BluetoothSocket socket = DeviceDependency.shouldUseSecure()
							? device.createRfcommSocketToServiceRecord(uuid)
							: device.createInsecureRfcommSocketToServiceRecord(uuid);
					socket.connect();
					bt_socket = socket;
					// The thread keeps reading only while this socket is still bt_socket, so a
					// disconnect or a new connect stops it once its current read returns.
					receive(socket.getInputStream(), () -> bt_socket == socket);
					return 0;
				} catch (IOException e) {
					return -2;
				}
			}
		}
		return -1;
	}

	void receive(InputStream in, BooleanSupplier open) {
		new Thread(() -> {
			byte[] buf = new byte[16384];
			try {
				while (open.getAsBoolean()) {
					int n = in.read(buf);
					if (n > 0) {
						gfpReceive(buf, n);
					}
				}
			} catch (IOException e) {
			}
		}).start();
	}

	public void gfpDisconnectBT() {
		try {
			if (bt_socket != null) {
				bt_socket.close();
			}
		} catch (IOException e) {
		}
		bt_socket = null;
	}

	public void gfpCloseBT() {
		gfpDisconnectBT();
		if (_btAdapter != null) {
			_btAdapter.disable();
		}
		_btAdapter = null;
	}

	public void gfpExit() {
		gfpCloseBT();
		uartInterface.destroyAccessory();
	}

	public void gfpOnResume() {
		uartInterface.resumeAccessory();
	}

	public String sysGetTemplate(String f1, String f2, String f3) {
		return m_Verify.FPGetTemplate(f1, f2, f3);
	}

	public int fingerMatch(String mb, String tz) {
		return m_Verify.FPMatch(mb, tz, tz.length());
	}

	/**
	 * A frame is cmd, p1, p2, tag, a big-endian 16-bit payload length, then the payload; for
	 * example, 3 data bytes give a 9-byte frame with length bytes 00 03.
	 */
	public void apSendData(byte cmd, byte p1, byte p2, byte tag, byte[] data) {
		data = data == null ? new byte[0] : data;
		byte[] frame = ByteBuffer.allocate(6 + data.length).put(cmd).put(p1).put(p2).put(tag)
				.putShort((short) data.length).put(data).array();
		bRun = bt_socket != null || uartInterface.accessory_attached;
		try {
			if (bt_socket != null) {
				bt_socket.getOutputStream().write(frame);
			} else if (bRun) {
				uartInterface.sendData(frame);
			}
		} catch (IOException e) {
			bRun = false;
		}
	}

	public synchronized void gfpReceive(byte[] buf, int len) {
		int old = m_Received.length;
		m_Received = Arrays.copyOf(m_Received, old + len);
		System.arraycopy(buf, 0, m_Received, old, len);
		while (m_Received.length >= 6) {
			// Bytes 4 and 5 hold the payload length, so 01 02 gives a frame size of 6 + 258 = 264.
			// A partial frame stays in the buffer until the next read adds to it.
			int size = 6 + ((m_Received[4] & 0xFF) << 8 | m_Received[5] & 0xFF);
			if (m_Received.length < size) {
				return;
			}
			byte tag = m_Received[3];
			byte[] data = Arrays.copyOfRange(m_Received, 6, size);
			Object result = data;
			// 'L' and 'R' payloads go to FPGetFeature as uppercase hex, so bytes 09 1C become
			// "091C". Tag 0xB3 keeps the raw bytes, and every other tag becomes a String.
			if (tag == 'L' || tag == 'R') {
				StringBuilder hex = new StringBuilder();
				for (byte b : data) {
					hex.append(String.format("%02X", b));
				}
				result = m_Verify.FPGetFeature(hex.toString(), IMAGE_WIDTH, IMAGE_HEIGHT, FP_SCORE);
			} else if (tag != (byte) 0xB3) {
				result = new String(data);
			}
			bRun = false;
			// what is the tag byte widened to int, so 0xB3 arrives as -77; arg1 is the frame's
			// second byte.
			m_Handler.obtainMessage(tag, m_Received[1], 0, result).sendToTarget();
			m_Received = Arrays.copyOfRange(m_Received, size, m_Received.length);
		}
	}
}
