/*
 * Screen that asks whether to start a key exchange for one thread. The initiate button ends it
 * with RESULT_OK. The exempt button's listener can call exemptThread with the stored thread id.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.ts.data.IdentityKeyAccessor;

/**
 * Offers to send this device's key to a contact who has none yet, or to stop asking for the
 * thread. Sending is answered with RESULT_OK, which the conversation acts on.
 */
public class AutoInitiateActivity extends Activity {
  long threadId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.autoInitiateActivity);
    // This is -1 when the launching intent carries no thread_id, and that value would then be
    // passed on to exemptThread.
    threadId = getIntent().getLongExtra("thread_id", -1);
    findViewById(ViewIds.initiateButton).setOnClickListener(new InitiateKeyExchangeClickListener(this, (byte) 0));
    findViewById(ViewIds.exemptButton).setOnClickListener(new ExemptThreadClickListener(this, (byte) 0));
  }

  final void initiateKeyExchange() {
    setResult(RESULT_OK);
    finish();
  }

  /** The thread is never offered the key exchange again. */
  static void exemptThread(Context context, long threadId) {
    // The method is static, so it needs the thread id passed in; it does not read the activity's
    // field.
    IdentityKeyAccessor.getInstance(context).setExempt(threadId);
  }
}
