/*
 * Holds no state; the constructor ignores its Context.
 */
package com.solsatec.util;

import android.content.Context;

/** Held by OTGCardReader in DoTcpData; only built. */
public class TcpDataService {

	public TcpDataService(Context context) {
	}
}
