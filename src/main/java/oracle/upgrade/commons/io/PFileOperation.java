package oracle.upgrade.commons.io;

/**
 * A change to a parameter file.
 */
public enum PFileOperation {
    UPDATE_OR_ADD
}
