/*
 * Static text helpers: unsigned byte reading, and formatting of durations and byte sizes.
 * formatTime builds its result in the shared static buffer, which TextRenderer.extractLine also
 * reuses.
 */
package unnamed;

public final class Formatter {
    public static int readUnsigned(byte[] b, int i)
    {
        // Adds 256 and keeps the low 8 bits, giving 0 to 255. For example, a byte of -1 gives 255.
        return 256 + b[i] & 0xff;
    }

    public static String formatTime(int totalSeconds)
    {
        buffer.setLength(0);

        // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, formatted as "1:02:05". Hours are
        // neither padded nor wrapped at 24.
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        String hoursText = Integer.toString(hours);
        String minutesText = (minutes < 10) ? (new StringBuffer("0").append(minutes).toString()) : Integer.toString(minutes);
        String secondsText = (seconds < 10) ? (new StringBuffer("0").append(seconds).toString()) : Integer.toString(seconds);

        buffer.append(hoursText);
        buffer.append(':');
        buffer.append(minutesText);
        buffer.append(':');
        buffer.append(secondsText);

        return buffer.toString();
    }

    public static String formatSize(int bytes)
    {

        // Example: 1572864 bytes is 1 MB with 524288 left over, which is 512 KB or 5 tenths,
        // giving "1.5 MB". Both divisions truncate.
        int megabytes = bytes / 0x100000;
        bytes %= 0x100000;

        int kilobytes = bytes / 1024;

        // one decimal digit of the remaining megabyte
        int tenths = kilobytes * 10 / 1024;

        return new StringBuffer().append(megabytes).append(".").append(tenths).append(" MB").toString();
    }

    /**
     * A shared scratch buffer that each user clears before writing.
     */
    public static StringBuffer buffer = new StringBuffer();
    public static char chars[] = null;

}
