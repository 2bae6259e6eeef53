/*
 * Gives core code one place to look up drawable resource ids, each copied from the matching
 * R.drawable field.
 */
package com.meltaria.ztextcore.core;

/**
 * These are R.drawable resource ids, not images. Pass them to setImageResource or decode them
 * through Resources.
 */
public final class DrawableIds {

	public static final int actionBarIcon = R.drawable.action_bar_icon;
	public static final int backArrow = R.drawable.back_arrow;
	public static final int closeIcon = R.drawable.close_icon;
	public static final int defaultContactPhoto = R.drawable.default_contact_photo;
	public static final int ICON_LAUNCHER = R.drawable.ic_launcher;
	public static final int titleIcon = R.drawable.title_icon;
	
	/**
	 * These three constants are the call-direction icons, kept apart from the general icons above.
	 */
	public static final int incoming_call = R.drawable.incoming_call;
	public static final int outgoing_call = R.drawable.outgoing_call;
	public static final int missed_call = R.drawable.missed_call;
}
