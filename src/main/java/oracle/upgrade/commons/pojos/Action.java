package oracle.upgrade.commons.pojos;

/**
 * What a check or fixup gives back: PL/SQL to run in the container, whose output is the result,
 * or the result of Java code that already ran (SUCCESS, or the '#'-separated values of a failed
 * check), or a fix that Java code made.
 */
public final class Action {
    public enum Kind {
        PLSQL, JAVA_RESULT, JAVA_FIX
    }

    private final Kind kind;
    private final String text;

    private Action(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public static Action newPlSqlAction(String plsql) {
        return new Action(Kind.PLSQL, plsql);
    }

    public static Action newJavaResult(String result) {
        return new Action(Kind.JAVA_RESULT, result);
    }

    public static Action newJavaFix() {
        return new Action(Kind.JAVA_FIX, "SUCCESS");
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * @return the PL/SQL to run, or the Java result
     */
    public String getText() {
        return text;
    }
}
