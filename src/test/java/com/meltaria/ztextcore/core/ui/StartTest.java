/*
 * Robolectric tests of the startup chain that begins at CheckIfDefaultSmsAppActivity and ends at
 * profile creation, the expiry time screen or the conversation list, depending on whether a key
 * and an expiry time exist. The tests also check that a cancelled request closes the app and that
 * recreating the first screen does not queue its background check twice.
 */
package com.meltaria.ztextcore.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.meltaria.ztextcore.core.AppDriver;
import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.MmsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  private static Activity startApp() throws Exception {
    // Launches the first screen and follows the chain of started activities to where it ends.
    return AppDriver.follow(AppDriver.launch(CheckIfDefaultSmsAppActivity.class, null));
  }

  @Test
  public void newUserIsAskedForTheDefaultSmsAppThenMakesAProfile() throws Exception {
    assertEquals(CreateProfileActivity.class, startApp().getClass());
  }

  @Test
  public void refusingTheDefaultSmsAppClosesTheApp() {
    Activity check = AppDriver.launch(CheckIfDefaultSmsAppActivity.class, null);
    // Delivers RESULT_CANCELED for the request the check started. The check must then finish
    // without starting anything else.
    shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertTrue(check.isFinishing());
    assertEquals(null, shadowOf(check).getNextStartedActivity());
  }

  @Test
  public void aCheckRecreatedWhileRunningIsNotStartedAgain() {
    ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    // Background tasks are collected instead of run, so the list counts how many were started.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    Robolectric.buildActivity(CheckIfDefaultSmsAppActivity.class).setup().recreate();
    // Setup plus a recreate queued only one task, so the recreated screen did not start the check
    // again.
    assertEquals(1, tasks.size());
  }

  @Test
  public void withAKeyTheExpiryTimeIsAskedOnceThenTheConversationListOpens() throws Exception {
    MmsApp.getInstance().getCertificateResolver().resolveCertificate("CN=Ann", Collections.emptyList(), RuntimeEnvironment.getApplication());
    // With a key but no stored expiry time, the start stops at the expiry screen.
    assertEquals(SetSecureMessageSettingsActivity.class, startApp().getClass());

    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("SentSecureMessageExpireTimePreference", ExpireTime.OneDay.name()).commit();
    assertEquals(ConversationListActivity.class, startApp().getClass());
  }
}
