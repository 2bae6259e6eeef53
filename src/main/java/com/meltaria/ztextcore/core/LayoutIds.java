/*
 * Maps readable names to R.layout ids for core code. Activities and adapters use these constants
 * in setContentView and inflate calls; for example, ContactSelectionActivity uses
 * contactSelectionActivity, AutoInitiateActivity uses autoInitiateActivity, and ContactListAdapter
 * uses contactInfoRow.
 */
package com.meltaria.ztextcore.core;

/**
 * These are R.layout resource ids. Layout file names must be lower case, so each constant
 * points at the snake_case file of the same name. All custom action bars share one layout.
 */
public final class LayoutIds {

	/**
	 * ACTION_BAR, actionBarCustom, actionBarCustomTitle, actionBarCustomView and customActionBar
	 * all hold the same id. Code cannot tell them apart at run time, and editing action_bar
	 * changes all five.
	 */
	public static final int ACTION_BAR = R.layout.action_bar;
	public static final int actionBarCustom = R.layout.action_bar;
	public static final int actionBarCustomTitle = R.layout.action_bar;
	public static final int actionBarCustomView = R.layout.action_bar;
	public static final int ACTIVITY_KEY_MANAGEMENT = R.layout.activity_key_management;
	public static final int activityCreateMyKey = R.layout.activity_create_my_key;
	public static final int activityCreateProfile = R.layout.activity_create_profile;
	public static final int activitySplash = R.layout.activity_splash;
	public static final int changePin = R.layout.change_pin;
	public static final int changeSecureMessageSettings = R.layout.change_secure_message_settings;
	public static final int checkIfDefaultSmsAppLayout = R.layout.check_if_default_sms_app;
	public static final int contactInfoRow = R.layout.contact_info_row;
	public static final int countrySelection = R.layout.country_selection;
	public static final int customActionBar = R.layout.action_bar;
	public static final int databaseMigration = R.layout.database_migration;
	public static final int identityKeyRow = R.layout.identity_key_row;
	public static final int keysIHave = R.layout.keys_i_have;
	public static final int loginActivity = R.layout.login_activity;
	public static final int removeKeyActivity = R.layout.remove_key_activity;
	public static final int securitySettingsActivity = R.layout.security_settings_activity;
	public static final int securitySettingsRow = R.layout.security_settings_row;
	public static final int sharedMyKeyActivity = R.layout.shared_my_key_activity;
	public static final int viewMyKey = R.layout.view_my_key;
	
	/**
	 * These layouts belong to the conversation and contact-selection screens. Two row layouts
	 * listed here, contactRow and contactGroupRow, serve the contact and group lists.
	 */
	public static final int conversationActivity = R.layout.conversation_activity;
	public static final int conversationItem = R.layout.conversation_item;
	public static final int recipientItem = R.layout.recipient_item;
	public static final int autoInitiateActivity = R.layout.auto_initiate_activity;
	public static final int verifyKeysActivity = R.layout.verify_keys_activity;
	public static final int contactSelectionActivity = R.layout.contact_selection_activity;
	public static final int contactSelectionListFragment = R.layout.contact_selection_list_fragment;
	public static final int contactRow = R.layout.contact_row;
	public static final int contactGroupRow = R.layout.contact_group_row;
	public static final int recent_contact_item = R.layout.recent_contact_item;
	public static final int conversationItemImage = R.layout.conversation_item_image;
}
