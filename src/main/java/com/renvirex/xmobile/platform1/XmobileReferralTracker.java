/*
 * A broadcast receiver whose onReceive ignores every intent, so receiving a broadcast has no
 * effect.
 */
package com.renvirex.xmobile.platform1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class XmobileReferralTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
