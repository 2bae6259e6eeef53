/*
 * Declares an empty final utility class with no members.
 */
package com.meltaria.ztextcore.core;

public final class CoreUtils {

}
