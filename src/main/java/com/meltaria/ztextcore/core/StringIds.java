package com.meltaria.ztextcore.core;

/**
 * These are R.string resource ids, not text. Resolve them through getString or pass them to
 * setText/setTitle, which accept resource ids.
 */
public final class StringIds {

	public static final int ACTION_BAR_KEY_MANAGEMENT_LABEL = R.string.ACTION_BAR_KEY_MANAGEMENT_LABEL;
	public static final int ALERT_BUTTON_CANCEL_LABEL = R.string.ALERT_BUTTON_CANCEL_LABEL;
	public static final int ALERT_BUTTON_CREATE_KEY_LABEL = R.string.ALERT_BUTTON_CREATE_KEY_LABEL;
	public static final int ALERT_BUTTON_PROCEED_LABEL = R.string.ALERT_BUTTON_PROCEED_LABEL;
	public static final int ALERT_TITLE_ERROR = R.string.ALERT_TITLE_ERROR;
	public static final int KEY_ALERT_CREATE_KEY_FIRST_MSG = R.string.KEY_ALERT_CREATE_KEY_FIRST_MSG;
	public static final int KEY_ALERT_CREATE_KEY_FIRST_TITLE = R.string.KEY_ALERT_CREATE_KEY_FIRST_TITLE;
	public static final int KEY_ALERT_CREATE_KEY_SECOND_MSG = R.string.KEY_ALERT_CREATE_KEY_SECOND_MSG;
	public static final int KEY_ALERT_CREATE_KEY_SECOND_TITLE = R.string.KEY_ALERT_CREATE_KEY_SECOND_TITLE;
	public static final int attachmentText = R.string.attachmentText;
	public static final int cancelLabel = R.string.cancelLabel;
	public static final int changePinTitle = R.string.changePinTitle;
	public static final int changingPinMessage = R.string.changingPinMessage;
	public static final int changingPinTitle = R.string.changingPinTitle;
	public static final int confirmLabel = R.string.confirmLabel;
	public static final int createMyKeyTitle = R.string.createMyKeyTitle;
	public static final int downloadFailedText = R.string.downloadFailedText;
	public static final int downloadPendingText = R.string.downloadPendingText;
	public static final int downloadingText = R.string.downloadingText;
	public static final int emailRequired = R.string.emailRequired;
	public static final int errorMessage = R.string.errorMessage;
	public static final int errorTitle = R.string.errorTitle;
	public static final int exportKeyErrorTitle = R.string.exportKeyErrorTitle;
	public static final int factoryResetDataTitle = R.string.factoryResetDataTitle;
	public static final int generateCertErrorTitle = R.string.generateCertErrorTitle;
	public static final int generateCertificateErrorTitle = R.string.generateCertificateErrorTitle;
	public static final int hideDetails = R.string.hideDetails;
	public static final int incorrectPasswordMessage = R.string.incorrectPasswordMessage;
	public static final int incorrectPasswordTitle = R.string.incorrectPasswordTitle;
	public static final int invalidEmail = R.string.invalidEmail;
	public static final int invalidPhoneLength = R.string.invalidPhoneLength;
	public static final int invalidPhoneNumber = R.string.invalidPhoneNumber;
	public static final int keyCreatedMessage = R.string.keyCreatedMessage;
	public static final int keyCreatedTitle = R.string.keyCreatedTitle;
	public static final int keyManagementTitle = R.string.keyManagementTitle;
	public static final int keyRemovedMessage = R.string.keyRemovedMessage;
	public static final int keyRemovedTitle = R.string.keyRemovedTitle;
	public static final int keysIHaveTitle = R.string.keysIHaveTitle;
	public static final int logoutTitle = R.string.logoutTitle;
	public static final int nameRequired = R.string.nameRequired;
	public static final int no = R.string.no;
	public static final int noConversations = R.string.noConversations;
	public static final int passwordRequiredMessage = R.string.passwordRequiredMessage;
	public static final int passwordRequiredTitle = R.string.passwordRequiredTitle;
	public static final int phoneRequired = R.string.phoneRequired;
	public static final int pinChangedMessage = R.string.pinChangedMessage;
	public static final int pinChangedTitle = R.string.pinChangedTitle;
	public static final int pinsDoNotMatch = R.string.pinsDoNotMatch;
	public static final int progressMessage = R.string.progressMessage;
	public static final int progressTitle = R.string.progressTitle;
	public static final int removeKeyMessage = R.string.removeKeyMessage;
	public static final int removeKeyTitle = R.string.removeKeyTitle;
	public static final int resetCompleteMessage = R.string.resetCompleteMessage;
	public static final int resetCompleteTitle = R.string.resetCompleteTitle;
	public static final int resetDataFirstMessage = R.string.resetDataFirstMessage;
	public static final int resetDataFirstTitle = R.string.resetDataFirstTitle;
	public static final int resetDataLabel = R.string.resetDataLabel;
	public static final int resetDataSecondMessage = R.string.resetDataSecondMessage;
	public static final int resetDataSecondTitle = R.string.resetDataSecondTitle;
	public static final int resetListMessage = R.string.resetListMessage;
	public static final int resetListTitle = R.string.resetListTitle;
	public static final int secureMessageSettingsTitle = R.string.secureMessageSettingsTitle;
	public static final int securitySettingsTitle = R.string.securitySettingsTitle;
	public static final int sendFailedText = R.string.sendFailedText;
	public static final int sharedMyKeyTitle = R.string.sharedMyKeyTitle;
	public static final int showDetails = R.string.showDetails;
	public static final int storeCertErrorTitle = R.string.storeCertErrorTitle;
	public static final int storeCertificateErrorTitle = R.string.storeCertificateErrorTitle;
	public static final int trimDialogConfirm = R.string.trimDialogConfirm;
	public static final int trimDialogMessage = R.string.trimDialogMessage;
	public static final int trimDialogTitle = R.string.trimDialogTitle;
	public static final int trimLengthUnit = R.string.trimLengthUnit;
	public static final int unexpectedErrorTitle = R.string.unexpectedErrorTitle;
	public static final int validationErrorTitle = R.string.validationErrorTitle;
	public static final int viewMyKeyTitle = R.string.viewMyKeyTitle;
	public static final int yes = R.string.yes;
	
	public static final int newMessageTitle = R.string.newMessageTitle;
	public static final int sentText = R.string.sentText;
	public static final int keyReceivedText = R.string.keyReceivedText;
	public static final int keySentText = R.string.keySentText;
	public static final int keySavedText = R.string.keySavedText;
	public static final int encryptedMessageText = R.string.encryptedMessageText;
	public static final int keyMessageText = R.string.keyMessageText;
	public static final int decryptFailedText = R.string.decryptFailedText;
	public static final int errorEncryptingMessage = R.string.errorEncryptingMessage;
	public static final int sendMyKeyLabel = R.string.sendMyKeyLabel;
	public static final int verifyKeysTitle = R.string.verifyKeysTitle;
	public static final int notificationChannelName = R.string.notificationChannelName;
	public static final int attachImageLabel = R.string.attachImageLabel;
	public static final int mmsNotificationText = R.string.mmsNotificationText;

}
