package com.meltaria.ztextcore.core.ui;

import com.meltaria.ztextcore.core.crypto.CryptoConstants;

/**
 * Constant order fixes each ordinal.
 */
public enum MessageType {
    NOMRAL,
    PUBLIC_KEY,
    ENCRYPTED_MESSAGE;

    /**
     * A certificate block marks a key message and a PKCS7 block an encrypted one.
     */
    public static MessageType of(String body) {
        if (body.startsWith(CryptoConstants.certificateBeginMarker)) {
            return PUBLIC_KEY;
        }
        return body.startsWith(CryptoConstants.pkcs7BeginMarker) ? ENCRYPTED_MESSAGE : NOMRAL;
    }
}
