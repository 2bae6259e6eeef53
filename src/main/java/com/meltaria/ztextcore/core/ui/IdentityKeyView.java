package com.meltaria.ztextcore.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;

import java.security.cert.X509Certificate;

/**
 * A row of the identity-key review: the contact's number over its key's fingerprint.
 */
public class IdentityKeyView extends TextView {

  public IdentityKeyView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void set(Pair<String, X509Certificate> identityKey) {
    setText(MmsApp.formatPhoneNumber(identityKey.first) + "\n"
        + CertificateUtil.fingerprint(identityKey.second));
  }
}
