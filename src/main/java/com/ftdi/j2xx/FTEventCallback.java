/*
 * Package-private callback that receives events as a tag string plus an Android Intent.
 */
package com.ftdi.j2xx;

import android.content.Intent;

interface FTEventCallback {
	public void onEvent(String tag, Intent i);
}
