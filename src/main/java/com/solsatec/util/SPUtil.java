/*
 * Stores the decoding server's ip and port and the last Bluetooth reader's address in one private
 * preferences file. Each put commits synchronously, and the getters fall back to the defaults
 * shown when nothing was saved.
 */
package com.solsatec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The readers' settings: the decoding server and the last connected Bluetooth reader.
 */
public class SPUtil {

	private static final String NAME = "solsatec";

	private SharedPreferences sp;

	public SPUtil(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void putRemoteServer(String ip, int port) {
		// Both values go in one edit, so they are saved together.
		sp.edit().putString("remoteIp", ip).putInt("remotePort", port).commit();
	}

	public String getRemoteIp() {
		return sp.getString("remoteIp", "");
	}

	public int getRemotePort() {
		return sp.getInt("remotePort", 0);
	}

	public void putConnBtDevice(String address) {
		sp.edit().putString("btDevice", address).commit();
	}

	public String getBtDeviceAddress() {
		return sp.getString("btDevice", "");
	}
}
