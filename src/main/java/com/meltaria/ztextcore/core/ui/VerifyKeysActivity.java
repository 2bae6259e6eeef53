package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.Pkcs7Util;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.ts.crypto.ByteArraySource;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Shows the fingerprints of this device's key and of the contact's key, to be compared with the
 * contact's screen.
 */
public class VerifyKeysActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.verifyKeysActivity);
    try {
      X509Certificate mine = KeyStoreManager.getCertificate(this);
      X509Certificate theirs = KeyStoreManager.loadCertificate(getIntent().getStringExtra("number"), this, true);
      ((TextView) findViewById(ViewIds.myFingerprint)).setText(fingerprint(new VerifyKeysBytesSource(this, mine.getEncoded())));
      ((TextView) findViewById(ViewIds.theirFingerprint)).setText(fingerprint(new VerifyKeysBytesSource(this, theirs.getEncoded())));
    } catch (Exception e) {
      finish();
    }
  }

  private static String fingerprint(ByteArraySource key) throws Exception {
    return Pkcs7Util.toHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes()));
  }
}
