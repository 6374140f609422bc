/*
 * Decides whether to use a secure connection, returning true only for Xiaomi devices on Android
 * 4.2.1 or ZTE devices on 4.1.2.
 */
package com.zenvozo.verify;

import android.os.Build;

public class DeviceDependency {
	public static boolean shouldUseSecure() {
		boolean useSecure = false;
		if (Build.MANUFACTURER.equals("Xiaomi")) {
			//MI3W使用不安全连接，无法实现数据通讯(切换版本后,连接WXM)
			if (Build.VERSION.RELEASE.equals("4.2.1")) {
				useSecure = true;
			}
		}else if (Build.MANUFACTURER.equals("ZTE")){
			if (Build.VERSION.RELEASE.equals("4.1.2")){
				useSecure = true;
			}
		}
		return useSecure;
	}
}
