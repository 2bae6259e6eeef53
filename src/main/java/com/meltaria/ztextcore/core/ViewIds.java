package com.meltaria.ztextcore.core;

/**
 * These are R.id view ids. Several names for the same action bar view share one id, because every
 * screen inflates the same action bar layout.
 */
public final class ViewIds {

	public static final int actionBarBack = R.id.actionBarBack;
	public static final int actionBarBackButton = R.id.actionBarBack;
	public static final int actionBarBackImage = R.id.actionBarBackImage;
	public static final int actionBarClose = R.id.actionBarCloseLayout;
	public static final int actionBarCloseIcon = R.id.actionBarCloseIcon;
	public static final int actionBarCloseImage = R.id.actionBarCloseIcon;
	public static final int actionBarCloseLayout = R.id.actionBarCloseLayout;
	public static final int actionBarHome = R.id.actionBarHome;
	public static final int actionBarIcon = R.id.actionBarIcon;
	public static final int actionBarRightLayout = R.id.actionBarCloseLayout;
	public static final int actionBarTitle = R.id.actionBarTitle;
	public static final int buttonOk = R.id.buttonOk;
	public static final int contactList = R.id.contactList;
	public static final int contactListView = R.id.contactListView;
	public static final int contentFrame = R.id.contentFrame;
	public static final int contentLayout = R.id.contentLayout;
	public static final int createKeyButton = R.id.createKeyButton;
	public static final int createKeyFrame = R.id.createKeyFrame;
	public static final int detailContainer = R.id.detailContainer;
	public static final int detailsButton = R.id.detailsButton;
	public static final int detailText = R.id.detailText;
	public static final int emailFocusIndicator = R.id.emailFocusIndicator;
	public static final int emailInput = R.id.emailInput;
	public static final int emailLayout = R.id.emailLayout;
	public static final int emailText = R.id.emailText;
	public static final int encryptionFingerprintText = R.id.encryptionFingerprintText;
	public static final int encryptionKeyDetailsText = R.id.encryptionKeyDetailsText;
	public static final int formLayout = R.id.formLayout;
	public static final int IV_PHOTO = R.id.actionBarIcon;
	public static final int LL_CLOSE = R.id.actionBarCloseLayout;
	public static final int LV_KEY_MANAGEMENT = R.id.LV_KEY_MANAGEMENT;
	public static final int nameContainer = R.id.nameContainer;
	public static final int nameFocusIndicator = R.id.nameFocusIndicator;
	public static final int nameInput = R.id.nameInput;
	public static final int nameLayout = R.id.nameLayout;
	public static final int nameText = R.id.nameText;
	public static final int okButton = R.id.okButton;
	public static final int phoneFocusIndicator = R.id.phoneFocusIndicator;
	public static final int phoneInput = R.id.phoneInput;
	public static final int phoneLayout = R.id.phoneLayout;
	public static final int phoneText = R.id.phoneText;
	public static final int pinConfirm = R.id.pinConfirm;
	public static final int pinConfirmBorder = R.id.pinConfirmBorder;
	public static final int pinConfirmFocusIndicator = R.id.pinConfirmFocusIndicator;
	public static final int pinConfirmInput = R.id.pinConfirmInput;
	public static final int pinConfirmRow = R.id.pinConfirmRow;
	public static final int pinFocusIndicator = R.id.pinFocusIndicator;
	public static final int pinInput = R.id.pinInput;
	public static final int pinNew = R.id.pinNew;
	public static final int pinNewBorder = R.id.pinNewBorder;
	public static final int pinOld = R.id.pinOld;
	public static final int pinOldBorder = R.id.pinOldBorder;
	public static final int pinRow = R.id.pinRow;
	public static final int pinText = R.id.pinText;
	public static final int radioButtonFiveMinutes = R.id.radioButtonFiveMinutes;
	public static final int radioButtonNone = R.id.radioButtonNone;
	public static final int radioButtonOneDay = R.id.radioButtonOneDay;
	public static final int radioButtonOneHour = R.id.radioButtonOneHour;
	public static final int radioButtonOneWeek = R.id.radioButtonOneWeek;
	public static final int radioGroupExpireTime = R.id.radioGroupExpireTime;
	public static final int removeButton = R.id.removeButton;
	public static final int resetListButton = R.id.resetListButton;
	public static final int RL_TOP = R.id.RL_TOP;
	public static final int securitySettingsLayout = R.id.securitySettingsLayout;
	public static final int securitySettingsList = R.id.securitySettingsList;
	public static final int selectionCheckBox = R.id.selectionCheckBox;
	public static final int signingFingerprintText = R.id.signingFingerprintText;
	public static final int signingKeyDetailsText = R.id.signingKeyDetailsText;
	public static final int TV_LABEL = R.id.actionBarTitle;
	
	public static final int recipientsEditor = R.id.recipientsEditor;
	public static final int conversationFragment = R.id.conversationFragment;
	public static final int composeText = R.id.composeText;
	public static final int sendButton = R.id.sendButton;
	public static final int messagePhoto = R.id.messagePhoto;
	public static final int messageBody = R.id.messageBody;
	public static final int messageStatus = R.id.messageStatus;
	public static final int labelText = R.id.labelText;
	public static final int numberText = R.id.numberText;
	public static final int initiateButton = R.id.initiateButton;
	public static final int exemptButton = R.id.exemptButton;
	public static final int myFingerprint = R.id.myFingerprint;
	public static final int theirFingerprint = R.id.theirFingerprint;
	public static final int attachButton = R.id.attachButton;
	public static final int attachmentThumbnail = R.id.attachmentThumbnail;
	public static final int attachmentInfo = R.id.attachmentInfo;
	public static final int mmsDownloadButton = R.id.mmsDownloadButton;
	public static final int mmsDownloadingLabel = R.id.mmsDownloadingLabel;
	public static final int mmsImage = R.id.mmsImage;
	public static final int imageView = R.id.imageView;

}
