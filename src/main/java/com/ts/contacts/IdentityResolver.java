/*
 * Abstract source of a contact URI with an availability check; create returns
 * ModernIdentityResolver on Ice Cream Sandwich or later and LegacyIdentityResolver before that.
 */
package com.ts.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public abstract class IdentityResolver {
  protected final Context context;
  
  public IdentityResolver(Context c) {
    // Keeping the application context means a resolver does not hold on to a caller's
    // shorter-lived context.
    this.context = c.getApplicationContext();
  }
  
  public static IdentityResolver create(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new ModernIdentityResolver(context);
    } else {
      return new LegacyIdentityResolver(context);
    }
  }
  
  public abstract boolean isAvailable();
  public abstract Uri getUri();
}
