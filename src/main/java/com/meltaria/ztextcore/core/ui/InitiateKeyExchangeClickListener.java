/*
 * Click listener that asks its AutoInitiateActivity to start a key exchange when the view is
 * tapped.
 */
package com.meltaria.ztextcore.core.ui;

import android.view.View;

final class InitiateKeyExchangeClickListener implements View.OnClickListener {

  final AutoInitiateActivity activity;

  private InitiateKeyExchangeClickListener(final AutoInitiateActivity activity) {
    this.activity = activity;
  }

  /**
   * The byte argument is unused. It lets package code reach the private constructor.
   */
  InitiateKeyExchangeClickListener(final AutoInitiateActivity activity, final byte ignored) {
    this(activity);
  }

  @Override
  public final void onClick(final View view) {
    activity.initiateKeyExchange();
  }
}
