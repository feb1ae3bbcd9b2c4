package oracle.upgrade.commons.pojos;

/**
 * A count-down latch that can be set to a new count, so that one instance serves stage after
 * stage.
 */
public final class WLatch {
    private long count;

    private WLatch(long count) {
        this.count = count;
    }

    public static WLatch newInstance() {
        return new WLatch(0);
    }

    public static WLatch newInstance(long count) {
        return new WLatch(count);
    }

    public synchronized void reset(long count) {
        this.count = count;
        notifyAll();
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            notifyAll();
        }
    }

    /**
     * Waits until the count is zero.
     */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }
}
