/*
 * Forwards the broadcast to SendReceiveService with its action and extras copied, adding the
 * broadcast's result code as the "result" extra.
 */
package com.ts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the sent result of an SMS or MMS, or an MMS download's result, to SendReceiveService.
 */
public class SmsSentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(intent).setClass(context, SendReceiveService.class)
        .putExtra("result", getResultCode()));
  }
}
