/*
 * Supplies this app variant's fixed content authority and user agent strings.
 */
package com.meltaria.ztext;

import com.meltaria.ztextcore.core.AppConstants;

/**
 * Authority and user agent of this app variant. ConstantsLoader creates it by name, so it keeps a
 * public no-argument constructor.
 */
public class MmsConstantsImplzText implements AppConstants {

	private static final String authority = "com.meltaria.ztextcore.core.mms";

	/**
	 * getUserAgent returns this value unchanged on every call.
	 */
	private static final String userAgent = "Android-Mms/2.0";

	public MmsConstantsImplzText() {
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}
}
