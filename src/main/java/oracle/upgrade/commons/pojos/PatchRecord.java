/*
 * Holds one row of a container's patch registry as a serializable value that can only be made
 * through newInstance and is printed as its fields joined by '#'.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A patch applied to a container, as the patch registry lists it.
 */
public final class PatchRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String actionTime;
    private final String action;
    private final String bundleSeries;
    private final String comments;
    private final int id;

    private PatchRecord(String actionTime, String action, String bundleSeries, String comments, int id) {
        this.actionTime = actionTime;
        this.action = action;
        this.bundleSeries = bundleSeries;
        this.comments = comments;
        this.id = id;
    }

    public static PatchRecord newInstance(String actionTime, String action, String bundleSeries, String comments, int id) {
        return new PatchRecord(actionTime, action, bundleSeries, comments, id);
    }

    @Override
    public String toString() {
        // Fields go in constructor order with the id last, so action APPLY and id 42 print as
        // ...#APPLY#...#42; String.join prints a null field as null.
        return String.join("#", actionTime, action, bundleSeries, comments, String.valueOf(id));
    }
}
