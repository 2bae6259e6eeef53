/*
 * Names the outcomes a background task can report through TaskResult. Each constant carries an
 * error flag taken from its declaration argument rather than from its name. The seven constants
 * from resultLoginError to resultError pass true, and every earlier constant passes false. That
 * includes resultErrorEncryptingMessage and resultErrorSigningMessage, despite their names.
 */
package com.meltaria.ztextcore.core.tasks;

public enum ResultCode
{
    resultOk(false),
    resultLogin(false),
    resultLogout(false),
    resultCreatePinSuccess(false),
    resultPinChangeSuccess(false),
    resultUserInfoLoaded(false),
    resultContactsLoaded(false),
    resultKeySentToContacts(false),
    resultKeyExists(false),
    resultKeyDoesNotExist(false),
    resultUserKeyCreated(false),
    resultEncryptionKeyStored(false),
    resultSigningKeyStored(false),
    resultEncryptedMessageComplete(false),
    resultSignedMessageComplete(false),
    resultSignedAndEncryptedMessageComplete(false),
    resultSecuritySettingsDataLoaded(false),
    resultKeyManagementDataLoaded(false),
    resultDecryptedImageLoaded(false),
    resultDataReset(false),
    resultKeyRemoved(false),
    resultListReset(false),
    resultCorrectPassword(false),
    resultIncorrectPassword(false),
    resultUnenteredPassword(false),
	resultUnmatchingPasswords(false),
	resultInvalidPassword(false),
	resultValidPassword(false),
	resultPasswordChanged(false),
	resultPasswordSettingsChange(false),
	resultGenerateSecureKeyPair(false),
	resultInvalidRecipientEncryptedMessage(false),
	resultErrorEncryptingMessage(false),
	resultErrorSigningMessage(false),
	resultStoreSecureCert(false),
    resultIsDefaultSmsApp(false),
    resultNotDefaultSmsApp(false),
    resultLoginError(true),
    resultCreatePinError(true),
    resultStoreSecureCertError(true),
    resultExportKeyError(true),
    resultGenerateSecureCertError(true),
    resultGenerateSecureKeyPairError(true),
    resultError(true);

    /**
     * Fixed per constant at construction, so a new constant must pass true or false explicitly.
     */
    private final boolean error;

    ResultCode(final boolean error)
    {
        this.error = error;
    }
}
