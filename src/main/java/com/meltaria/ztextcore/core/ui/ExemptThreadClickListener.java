/*
 * Button listener that exempts the activity's current thread, given by threadId, through
 * AutoInitiateActivity.exemptThread and then closes the activity.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;

final class ExemptThreadClickListener implements View.OnClickListener {
  final AutoInitiateActivity activity;

  private ExemptThreadClickListener(final AutoInitiateActivity activity) {
    this.activity = activity;
  }

  /**
   * The byte argument is ignored. This constructor only exposes the private one inside the
   * package.
   */
  ExemptThreadClickListener(final AutoInitiateActivity activity, final byte ignored) {
    this(activity);
  }

    @Override
    public final void onClick(final View view) {

      AutoInitiateActivity.exemptThread(activity, activity.threadId);
      activity.finish();
    }
  }
