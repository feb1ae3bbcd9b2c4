/*
 * Turns a before or after action value into a script and a critical flag: a trailing Y or N word
 * becomes the flag, while null, blank or N/A gives an undefined action that toString prints back
 * as N/A.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A user's script to run before or after the upgrade, given as "script [Y|N]": Y makes it
 * critical, so that its failure stops the job.
 */
public final class UserAction implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String script;
    private final boolean critical;

    private UserAction(String script, boolean critical) {
        this.script = script;
        this.critical = critical;
    }

    public static UserAction fromConfig(String value) {
        if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("N/A")) {
            return new UserAction(null, false);
        }
        String v = value.trim();
        String[] parts = v.split("\\s+");
        String last = parts[parts.length - 1];
        // "/tmp/run.sh Y" splits into two words, so the script is /tmp/run.sh and it is critical;
        // a lone "Y" is a single word and becomes the script itself, not critical.
        if (parts.length > 1 && (last.equalsIgnoreCase("Y") || last.equalsIgnoreCase("N"))) {
            // The flag's length is cut from the end of the trimmed value and trim drops the gap
            // before it, while spaces inside the script stay.
            return new UserAction(v.substring(0, v.length() - last.length()).trim(), last.equalsIgnoreCase("Y"));
        }
        return new UserAction(v, false);
    }

    public boolean isUndefined() {
        return script == null;
    }

    public String getScript() {
        return script;
    }

    public boolean isCritical() {
        return critical;
    }

    @Override
    public String toString() {
        return isUndefined() ? "N/A" : script + (critical ? " Y" : " N");
    }
}
