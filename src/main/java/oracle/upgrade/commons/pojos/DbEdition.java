/*
 * Lists the database editions, each with the short code that the instance's edition value starts
 * with and a readable name; the enum has no lookup from a code to a member.
 */
package oracle.upgrade.commons.pojos;

/**
 * Database editions, by the prefix that SYS.V$INSTANCE.EDITION gives.
 */
public enum DbEdition {
    /**
     * SE comes before SE2 and is a prefix of it, so a startsWith match that walks members in
     * declaration order takes SE for an SE2 value.
     */
    EE("EE", "Enterprise Edition"), SE("SE", "Standard Edition"), SE2("SE2", "Standard Edition 2"),
    HP("HP", "High Performance"), XP("XP", "Extreme Performance"), XE("XE", "Express Edition"),
    PE("PE", "Personal Edition");

    private final String prefix;
    private final String val;

    DbEdition(String prefix, String val) {
        this.prefix = prefix;
        this.val = val;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getVal() {
        return val;
    }
}
