package oracle.upgrade.commons.processes;

/**
 * Work that can be asked to stop.
 */
public interface Stoppable {
    void stopNow();
}
