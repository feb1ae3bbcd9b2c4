package oracle.upgrade.commons.pojos;

/**
 * The state of a restore task, as kept in the restore queue.
 */
public enum TaskState {
    PREPARING, IN_PROGRESS, FINISHED, FAILED
}
