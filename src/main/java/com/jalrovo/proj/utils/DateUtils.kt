package com.jalrovo.proj.utils

object DateUtils {

    /**
     * Seconds as hours:minutes:seconds, e.g. 3725 gives "01:02:05"; hours go past 24.
     */
    fun formatTime(time: Long): String =
        String.format("%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60)

    /**
     * Minutes as days, hours and minutes, e.g. 1590 gives "1d 02h 30m".
     */
    fun formatDHM(minutes: Int): String =
        String.format("%dd %02dh %02dm", minutes / (24 * 60), minutes % (24 * 60) / 60, minutes % 60)
}
