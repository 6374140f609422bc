/*
 * Opens the first attached USB accessory once permission is held, and gives GfpAlgorithmApp a
 * receive thread on the accessory's input. It keeps the output for sendData, and
 * accessory_attached marks the open state and keeps that thread running.
 */
package com.zenvozo.verify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.ParcelFileDescriptor;
import java.io.*;

public class UartInterface {
	public boolean accessory_attached = false;
	private Context m_Context;
	private GfpAlgorithmApp m_App;
	private UsbManager m_UsbManager;
	private ParcelFileDescriptor m_FileDescriptor;
	private FileOutputStream m_Output;

	public UartInterface(Context context, GfpAlgorithmApp app) {
		m_Context = context;
		m_App = app;
		m_UsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public void resumeAccessory() {
		UsbAccessory[] accessories = m_UsbManager.getAccessoryList();
		if (accessory_attached || accessories == null) {
			return;
		}
		// Without permission the method only requests it and returns, so resumeAccessory must run
		// again after the grant to open the accessory.
		if (!m_UsbManager.hasPermission(accessories[0])) {
			m_UsbManager.requestPermission(accessories[0], PendingIntent.getBroadcast(m_Context, 0,
					new Intent("com.zenvozo.verify.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
			return;
		}
		m_FileDescriptor = m_UsbManager.openAccessory(accessories[0]);
		m_Output = new FileOutputStream(m_FileDescriptor.getFileDescriptor());
		accessory_attached = true;
		m_App.receive(new FileInputStream(m_FileDescriptor.getFileDescriptor()), () -> accessory_attached);
	}

	public void sendData(byte[] data) throws IOException {
		m_Output.write(data);
	}

	public void destroyAccessory() {
		// The flag is cleared before the descriptor is closed so that the receive thread stops at
		// its next check.
		accessory_attached = false;
		try {
			if (m_FileDescriptor != null) {
				m_FileDescriptor.close();
			}
		} catch (IOException e) {
		}
	}
}
