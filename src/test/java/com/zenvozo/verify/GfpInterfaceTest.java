/*
 * Robolectric tests drive GfpInterface against FingerReader, which answers command frames over the
 * shadow Bluetooth socket or the accessory file. The tests check the what, arg1 and obj of each
 * Handler message, taking answers in order with a 5-second timeout. Other tests check template
 * match scores and which devices get a secure socket.
 */
package com.zenvozo.verify;

import static com.zenvozo.verify.GfpAlgorithmApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.hardware.usb.*;
import android.os.*;
import java.util.Set;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GfpInterfaceTest {
	private final BlockingQueue<Message> m_Answers = new LinkedBlockingQueue<>();
	private final ShadowUsbManager m_Usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
	private final UsbAccessory m_Accessory = new UsbAccessory("", "", "", "", "", "");
	private GfpInterface gfp;

	@Before
	public void setUp() {
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		gfp = new GfpInterface(RuntimeEnvironment.getApplication(),
				new Handler(thread.getLooper(), msg -> m_Answers.add(Message.obtain(msg))));
		m_Usb.setAttachedUsbAccessory(m_Accessory);
	}

	private Message answer(int what) throws Exception {
		Message msg = m_Answers.poll(5, TimeUnit.SECONDS);
		assertEquals(what, msg.what);
		return msg;
	}

	@Test
	public void unlicensedLinksStayShut() {
		// bAuthFlag keeps the value the constructor gave it, and the test expects both links to
		// stay shut even with USB permission granted.
		m_Usb.grantPermission(m_Accessory);
		gfp.sysOnResume();
		assertFalse(gfp.sysCheckUSBConnected());
		assertFalse(gfp.fpiOpenBT());
	}

	@Test
	public void bluetoothReaderAnswers() throws Exception {
		gfp.CGfpArithApp.bAuthFlag = true;
		assertTrue(gfp.fpiOpenBT());
		assertFalse(gfp.fpiOpenBT());
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("GFP");
		shadowOf(gfp.sysCheckBTAdapter()).setBondedDevices(Set.of(device));
		assertEquals(-1, gfp.fpiConnectBT("Other"));
		// ZTE with release 4.1.2 makes shouldUseSecure true, so the secure RFCOMM socket is
		// created.
		secure("ZTE", "4.1.2");
		assertEquals(0, gfp.fpiConnectBT("GFP"));
		BluetoothSocket socket = gfp.sysCheckBTConnected();
		assertEquals(0, gfp.fpiConnectBT("GFP"));
		assertSame(socket, gfp.sysCheckBTConnected());
		FingerReader reader = FingerReader.bluetooth(socket);
		gfp.fpiSetDevSN("SN42");
		gfp.fpiGetDevSN();
		gfp.fpiGetVersion();
		gfp.fpiSetBtName("Läser");
		gfp.fpiSetSleepTime(30);
		gfp.fpiCheckFinger();
		gfp.fpiGetFeature(0);
		// Replies arrive in command order, and checkFinger answers "0" because the reader has no
		// image.
		for (Object obj : new Object[] {"", "SN42", "GFP V3.0", "", "", "0"}) {
			assertEquals(obj, m_Answers.poll(5, TimeUnit.SECONDS).obj);
		}
		// The reader has no feature set, so it marks failure and the 'F' answer carries arg1 1.
		assertEquals(1, answer('F').arg1);
		assertEquals("Läser", reader.btName);
		assertEquals(30, reader.sleepTime);
		gfp.fpiGetImage(0);
		// The test expects no message within 300 ms of this image request.
		assertNull(m_Answers.poll(300, TimeUnit.MILLISECONDS));
		gfp.CGfpArithApp.bRun = true;
		gfp.sysCloseBT();
		// With bRun set, the test expects sysCloseBT to leave the socket connected.
		assertSame(socket, gfp.sysCheckBTConnected());
		reader.feature = "A1B2";
		gfp.fpiGetTemplate(0);
		assertEquals("A1B2", answer('B').obj);
		gfp.fpiDisconnectBT();
		assertNull(gfp.sysCheckBTConnected());
		gfp.sysCloseBT();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void usbReaderGivesImagesAndFeatures() throws Exception {
		gfp.CGfpArithApp.bAuthFlag = true;
		FingerReader reader = FingerReader.usb();
		gfp.sysOnResume();
		assertFalse(gfp.sysCheckUSBConnected());
		m_Usb.grantPermission(m_Accessory);
		gfp.sysOnResume();
		assertTrue(gfp.sysCheckUSBConnected());
		// Each row holds the values 0 to 151, and the raw 0xB3 payload must come back byte for
		// byte as the message obj.
		reader.image = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
		for (int i = 0; i < reader.image.length; i++) {
			reader.image[i] = (byte) (i % IMAGE_WIDTH);
		}
		gfp.fpiGetImage(0);
		assertArrayEquals(reader.image, (byte[]) answer(gfp.GFPGetImage).obj);
		assertEquals(20, reader.timeout);
		// Eight repeats give the 128-character string that the test expects for both the 'L' and
		// 'R' answers.
		String feature = "091C2F4255687B8E".repeat(8);
		gfp.fpiGetFeature(0);
		assertEquals(feature, answer('L').obj);
		gfp.fpiGetTemplate(0);
		assertEquals(feature, answer('R').obj);
		gfp.fpiOpenBT();
		gfp.sysExit();
		assertFalse(gfp.sysCheckUSBConnected());
		assertNull(gfp.sysCheckBTAdapter());
	}

	@Test
	public void templateMatchesItsOwnFinger() {
		// Each input is 64 bytes written as 128 hex characters. The template scores 100 against
		// the second input and 88 against the first.
		String low = "20".repeat(64), finger = "40".repeat(64);
		String template = gfp.sysGenTemplate(low, finger, "60".repeat(64));
		assertEquals(100, gfp.sysVerify(template, finger));
		assertEquals(88, gfp.sysVerify(template, low));
	}

	@Test
	public void secureSocketOnlyForXiaomi421AndZte412() {
		assertTrue(secure("Xiaomi", "4.2.1"));
		assertTrue(secure("ZTE", "4.1.2"));
		assertFalse(secure("ZTE", "4.2.1"));
	}

	private static boolean secure(String maker, String release) {
		ShadowBuild.setManufacturer(maker);
		ShadowBuild.setVersionRelease(release);
		return DeviceDependency.shouldUseSecure();
	}
}
