/*
 * Measures wall-clock milliseconds since construction or the last reset and compares them with a
 * timeout.
 */
package unnamed;

public final class Timer
{

    public Timer(int timeoutMs)
    {
        timeout = timeoutMs;
        startTime = System.currentTimeMillis();
    }

    public final void reset()
    {
        startTime = System.currentTimeMillis();
    }

    public final boolean isExpired()
    {
        // The elapsed time is cast to int, and it counts as expired once it reaches the timeout.
        int elapsed = (int)(System.currentTimeMillis() - startTime);
        return elapsed >= timeout;
    }

    public final int elapsed()
    {
        return (int)(System.currentTimeMillis() - startTime);
    }

    public final void restart(int timeoutMs)
    {
        startTime = System.currentTimeMillis();
        timeout = timeoutMs;
    }

    public final int getTimeout()
    {
        return timeout;
    }

    public final void expire()
    {
        // Moves the start back by one timeout, so isExpired is true at once.
        startTime = System.currentTimeMillis() - timeout;
    }

    private int timeout;
    private long startTime;
}
