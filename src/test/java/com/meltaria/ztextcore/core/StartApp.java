/*
 * A walkthrough rather than an assertion test. It registers empty device stores, launches the
 * app's first screen and follows every screen it starts, granting the default-SMS prompt. It then
 * saves and prints the screen where the chain stops.
 */
package com.meltaria.ztextcore.core;

import android.app.Activity;

import com.meltaria.ztextcore.core.ui.CheckIfDefaultSmsAppActivity;

import device.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app from its launcher screen and follows it to the screen where a new user stops:
 * prints that screen's class and texts and saves its picture in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // The device's SMS store, contacts and call log, empty as on a new device.
    Robolectric.buildContentProvider(DeviceProvider.class).create("sms;com.android.contacts;call_log");
    // A null intent launches the screen with a default intent and no extras, as a fresh start
    // would.
    Activity screen = AppDriver.follow(AppDriver.launch(CheckIfDefaultSmsAppActivity.class, null));
    File picture = new File("target/start-screen.png");
    // The class's NATIVE graphics mode is what makes the saved picture show real drawing.
    AppDriver.savePng(screen, picture);
    System.out.println("Screen: " + screen.getClass().getName());
    System.out.print(AppDriver.visibleTexts(screen));
    System.out.println("Picture: " + picture.getAbsolutePath());
  }
}
