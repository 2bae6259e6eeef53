package com.meltaria.ztextcore.core.ui;

/**
 * Constant order fixes each ordinal.
 */
enum MessageType {
    NOMRAL,
    PUBLIC_KEY,
    ENCRYPTED_MESSAGE,
}
