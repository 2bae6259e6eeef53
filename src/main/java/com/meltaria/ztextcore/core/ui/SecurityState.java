/*
 * Names three security states: NONE, SECURE_SELF and SECURE_FROM.
 */
package com.meltaria.ztextcore.core.ui;

enum SecurityState {
    NONE,
    SECURE_SELF,
    SECURE_FROM,
}
