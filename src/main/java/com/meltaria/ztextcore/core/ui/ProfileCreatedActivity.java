package com.meltaria.ztextcore.core.ui;

/**
 * Shown once the profile and its key are made; it goes on as the splash does when a key exists.
 */
public class ProfileCreatedActivity extends SplashActivity {
}
