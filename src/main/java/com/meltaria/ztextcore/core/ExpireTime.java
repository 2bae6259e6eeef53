/*
 * Lists message expiry choices, each with its duration in milliseconds, such as 300000 for five
 * minutes.
 */
package com.meltaria.ztextcore.core;

public enum ExpireTime {

    FiveMinutes(300000L),
    OneHour(3600000L),
    OneDay(86400000L),
    OneWeek(604800000L),
    /**
     * None and NotSet share 0, so only the constant name tells them apart.
     */
    None(0L),
    NotSet(0L);

    private final long durationMillis;


	private ExpireTime(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public final long getDurationMillis() {
        return this.durationMillis;
    }
   
}
