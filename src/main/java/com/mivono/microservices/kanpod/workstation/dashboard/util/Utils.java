/*
 * Static helper converting epoch milliseconds to a LocalDateTime in the JVM's default zone; 0
 * gives midnight of 1970-01-01 only when that zone is UTC.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public final class Utils {

    private Utils() {
    }

    public static LocalDateTime fromTimestamp(long epochMilli) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.systemDefault());
    }
}
