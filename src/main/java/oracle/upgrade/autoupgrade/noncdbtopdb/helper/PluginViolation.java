package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable class representing plugin violations when we import a non-CDB to
 * target PDB from Pre-Plugin checks.
 *
 */
public class PluginViolation {
    private final String name;
    private final String cause;
    private final String type;
    private final int errorNumber;
    private final int line;
    private final String message;
    private final String status;
    private final String action;
    private final int conId;

    /**
     * Each constant holds the cause text as it appears in a violation. hasCause compares it
     * ignoring case, so "Block Size" matches BLOCK_SIZE.
     */
    public enum PluginCause {
        APEX("APEX"),
        BLOCK_SIZE("block size"),
        COMPONENT("Option"),
        SQLPATCH("SQL Patch"),
        VERSION_MISMATCH("VSN not match");

        private final String causeText;

        PluginCause(String causeText) {
            this.causeText = causeText;
        }
    }

    /**
     * Constructs a new {@link PluginViolation} instance
     *
     */
    public PluginViolation(String name, String cause, String type, int errorNumber,
                           int line, String message, String status, String action, int conId) {
        this.name = name;
        this.cause = cause;
        this.type = type;
        this.errorNumber = errorNumber;
        this.line = line;
        this.message = message;
        this.status = status;
        this.action = action;
        this.conId = conId;
    }

    public String getName() {
        return name;
    }

    public String getCause() {
        return cause;
    }

    public String getType() {
        return type;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }

    public int getConId() {
        return conId;
    }

    /**
     * Determines whether this plugin violation has the specified cause
     * @param cause plugin cause
     * @return true if this plugin violation has the specified cause, false otherwise
     */
    public boolean hasCause(PluginCause cause) {
        // The cause must not be null, or this throws NullPointerException.
        return this.getCause().equalsIgnoreCase(cause.causeText);
    }

    /**
     * Determines whether this plugin violation match the specified message pattern
     * @param pattern the message pattern
     * @return true if this plugin violation match the specified message pattern, false otherwise
     */
    public boolean matchesMessage(Pattern pattern) {
        final Matcher matcher = pattern.matcher(this.getMessage());
        // find() succeeds when the pattern occurs anywhere in the message, not only when it
        // matches the whole message.
        return matcher.find();
    }

    /**
     * @return string that can be used in reporting
     */
    public String getReportableString() {
        // The message is trimmed only here, and the fields are joined by single spaces. A null
        // message throws NullPointerException.
        return this.getName()         + " " +
               this.getConId()        + " " +
               this.getType()         + " " +
               this.getStatus()       + " " +
               this.getMessage().trim();
    }

    @Override
    public String toString() {
        // The fields are concatenated with no separator between the bracketed groups, and the
        // message is not trimmed.
        return "Name [" + this.getName() + "]" +
               "Cause [" + this.getCause() + "]" +
               "Type [" + this.getType() + "]" +
               "Erorr# [" + this.getErrorNumber() + "]" +
               "Line [" + this.getLine() + "]" +
               "Message [" + this.getMessage() + "]" +
               "Status [" + this.getStatus() + "]" +
               "Action [" + this.getAction() + "]" +
               "ConId [" + this.getConId() + "]";
    }
}
