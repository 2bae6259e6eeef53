/*
 * Names three conversation events: a key sent, a message received and a key saved from a contact.
 */
package com.meltaria.ztextcore.core.ui;

enum ConversationEvent {
    SEND_KEY_BUTTON_PRESSED,
    ZTEXT_MESSAGE_RECEIVED,
    KEY_SAVED_FROM_CONTACT,
}
