// Stand-in for the fingerprint reader hardware, which is not rebuilt: a daemon thread that
// answers the library's command frames over Robolectric's Bluetooth socket or USB accessory.
package com.zenvozo.verify;

import android.bluetooth.BluetoothSocket;
import java.io.*;
import java.nio.ByteBuffer;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

public class FingerReader extends Thread {
	public String version = "GFP V3.0", sn = "", feature, btName;
	public byte[] image;
	public int sleepTime, timeout;
	private final DataInputStream m_In;
	private final OutputStream m_Out;

	private FingerReader(InputStream in, OutputStream out) {
		m_In = new DataInputStream(in);
		m_Out = out;
		setDaemon(true);
		start();
	}

	public static FingerReader bluetooth(BluetoothSocket socket) {
		return new FingerReader(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
	}

	// The library writes and reads the accessory's file at one offset: replies are appended.
	public static FingerReader usb() throws IOException {
		RandomAccessFile file = new RandomAccessFile(new File(RuntimeEnvironment.getTempDirectory()
				.createIfNotExists("usb-accessory").toFile(), "usb-accessory-file"), "rw");
		return new FingerReader(new InputStream() {
			public int read() throws IOException {
				while (file.getFilePointer() >= file.length()) {
					Thread.yield();
				}
				return file.read();
			}
		}, new FileOutputStream(file.getFD()));
	}

	public void run() {
		try {
			while (true) {
				byte[] head = new byte[4];
				m_In.readFully(head);
				byte[] data = new byte[m_In.readUnsignedShort()], out = {};
				m_In.readFully(data);
				switch (head[0] & 0xFF) {
				case 0xB0: out = version.getBytes(); break;
				case 0xB1: out = sn.getBytes(); break;
				case 0xB2: sn = new String(data); break;
				case 0xB3: timeout = head[1] & 0xFF; out = image; break;
				case 0xB4: out = feature == null ? null : feature.getBytes(); break;
				case 0xB8: out = (image == null ? "0" : "1").getBytes(); break;
				case 0xBD: btName = new String(data, 3, data[2]); break;
				case 0xBE: sleepTime = head[1] & 0xFF; break;
				default: out = null;
				}
				head[1] = (byte) (out == null ? 1 : 0);
				out = out == null ? new byte[0] : out;
				m_Out.write(ByteBuffer.allocate(6 + out.length).put(head).putShort((short) out.length).put(out).array());
			}
		} catch (IOException e) {
		}
	}
}
