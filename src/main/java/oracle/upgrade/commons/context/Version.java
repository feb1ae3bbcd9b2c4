/*
 * Lists database versions in ascending order of their dotted value, so the enum's ordinal-based
 * compareTo also orders releases. val() turns a constant's name into that dotted string.
 */
package oracle.upgrade.commons.context;

import oracle.upgrade.commons.helpers.Utilities;

/**
 * Simple enum representation of Oracle database versions on major and some minor release levels.
 */
public enum Version {

    V101,
    V102,
    V111,
    V11107,
    V112,
    V11203,
    V11204,
    V121,
    V12101,
    V12102,
    V122,
    V12201,
    V12202,
    V18,
    V184,
    V19,
    V192,
    V193,
    V20,
    V21;

    public String val() {
        char[] chars = this.name().toCharArray();
        if (chars.length < 3) {
            throw new IllegalStateException(this.name());
        }
        StringBuilder versionStr = new StringBuilder("" + chars[1] + chars[2]);
        for (int pos = 3; pos < chars.length; pos++) {
            versionStr.append(".").append(chars[pos]);
        }

        return versionStr.toString();
    }

    public String toDotVal(int points) {
        return Utilities.convert_version_to_n_dots(this.val(), points);
    }

    public String to0DotVal() {
        return toDotVal(0);
    }
    public String to4DotVal() {
        return toDotVal(4);
    }
}
