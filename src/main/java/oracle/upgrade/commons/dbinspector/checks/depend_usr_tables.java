/*
 * Builds a post-upgrade warning check that looks for non-dictionary tables whose columns still
 * depend on dictionary-owned object types, and offers a script as its fix-up. The constructor sets
 * the fields that decide when the engine runs the check, and its severity. checkCode returns one
 * PL/SQL block that reports its verdict on DBMS_OUTPUT: it prints SUCCESS only when the lookup
 * raises NO_DATA_FOUND, and prints a version token otherwise. fixUpCode returns either a plain
 * script path or a script invocation, chosen by its run flag.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A Java implementation of an AutoUpgrade Check.
 *
 */
@CheckInfo(contact = "USER_A",
    fixable = true, lastModified = "05/13/17")
public class depend_usr_tables extends Check {

  /**
   * Constructor copied from Superclass, with its comments.
   * 
   * @param engine The engine running this instance of the check. The engine
   *          will encapsulate itself, which is everything needed for the check
   *          to perform.
   */
  public depend_usr_tables(ChecksEngine engine) {
    // The superclass constructor must run first; the assignments below then override whatever
    // defaults it set on the inherited fields.
    super(engine);

    PDBCompatible = true; // Flag to indicate if check is PDB compatible
    fixable = true; // Set to false if there is no fix up
    minIncVersion = Constants.NONE; // Minimum 'from' version to run on
    maxExcVersion = Constants.NONE; // Max version (exclusive) - None is no
                                    // limit.
    stage = Stage.POSTCHECKS; // Default stages
    severity = Severity.WARNING; // Default is a warning
  }

  /**
   * The block text does not depend on oh or conName, so every container receives the same code and
   * only the database it runs against changes the outcome.
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // Both branches walk DEPENDENCY$ with CONNECT BY NOCYCLE, starting from the matching type
    // objects, so tables that depend on a type only indirectly are also caught. NOCYCLE stops
    // circular dependency chains from raising an error. The pre-upgrade branch selects d.obj# and
    // the post-upgrade branch selects d.d_obj#; the DEPOBJ join makes these equal. The
    // post-upgrade SELECT INTO has no rownum limit, so two matching rows raise TOO_MANY_ROWS. WHEN
    // OTHERS catches that and prints the same token as a single match, so the outcome is the same.
    // The final slash line ends the block, as a SQL*Plus script expects.
    String checkCode = engine.assemble("DECLARE",
        "  t_null varchar2(1);",
        "BEGIN",
        "  -- Look for any user tables dependent on Oracle-Maintained types.",
        "  -- If there are any, then IF the -T option is used to set user tablespaces to",
        "  -- READ ONLY during the upgrade, then a post-upgrade action to run ",
        "  -- utluptabdata.sql is required.",
        "",
        " IF sys.dbms_registry.release_version = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
        "   -- Perform post-upgrade check:",
        "   --   If -T has NOT been used, then all tables should be already upgraded.",
        "   --   If -T was used, and utluptabdata.sql was run successfully, then all",
        "   --       tables should already be upgraded. ",
        "   --   If -T was used but utluptabdata.sql was NOT run to upgrade all of the",
        "   --       remaining tables, then this check will fail post upgrade.",
        "   WITH DEPOBJ AS",
        "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
        "        WHERE DO.OBJ# = D.D_OBJ#",
        "        AND DO.TYPE# IN (2,13)",
        "        )",
        "   SELECT NULL into t_null",
        "   FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
        "   WHERE bitand(t.flags,256) = 256 AND -- UPGRADED = NO",
        "         t.intcol# = c.intcol# AND",
        "         t.col# = c.col# AND",
        "         t.obj# = c.obj# AND",
        "         c.obj# = o.obj# AND",
        "         o.owner# = u.user# AND",
        "         o.owner# NOT IN -- Not an Oracle-Supplied user",
        "            (SELECT user# FROM sys.user$",
        "             WHERE type#=1 AND bitand(spare1, 256)= 256) AND",
        "         o.obj# IN  -- A dependent of an Oracle-Maintained type",
        "            (SELECT d.d_obj#  ",
        "             FROM DEPOBJ d",
        "             START WITH d.p_obj# IN -- Oracle-Maintained types",
        "                (SELECT obj# from sys.obj$ ",
        "                 WHERE type#=13 AND ",
        "                       owner# IN -- an Oracle-Supplied user ",
        "                           (SELECT user# FROM sys.user$",
        "                            WHERE type#=1 AND ",
        "                            bitand(spare1, 256)= 256))             ",
        "             CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",
        "  -- Found a dependent table",
        "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "  RETURN;",
        "  ",
        " ELSE -- Perform preupgrade check",
        "  WITH DEPOBJ AS",
        "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
        "        WHERE DO.OBJ# = D.D_OBJ#",
        "        AND DO.TYPE# IN (2,13)",
        "        )",
        "  SELECT NULL into t_null",
        "  FROM sys.obj$",
        "  WHERE type# = 2",
        "    AND owner# NOT IN ",
        "       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
        "        UNION",
        "        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
        "        UNION",
        "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
        "    AND obj# IN",
        "        (SELECT d.obj# FROM DEPOBJ d",
        "         START WITH d.p_obj# IN -- Oracle-Maintained types",
        "           (SELECT obj# from sys.obj$ ",
        "            WHERE type#=13  ",
        "              AND owner# IN",
        "                 (SELECT schema# FROM sys.registry$ ",
        "                  WHERE namespace = 'SERVER'",
        "                  UNION",
        "                  SELECT schema# FROM sys.registry$schemas ",
        "                  WHERE namespace = 'SERVER'",
        "                  UNION",
        "                  SELECT user# FROM sys.user$",
        "                  WHERE type#=1 AND bitand(spare1,256)=256))",
        "         CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
        "    AND rownum <=1;",
        "  -- Found a dependent table",
        "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "  RETURN; ",
        " END IF;",
        "EXCEPTION",
        "  WHEN NO_DATA_FOUND THEN ",
        "     -- No rows found, so no dependent tables",
        "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "     RETURN;",
        "  WHEN OTHERS THEN",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "    RETURN;  ",
        "END;",
        "/");

    // The block is returned without being run; the engine executes it and reads the printed line
    // as the result.
    return Action.newPlSqlAction(checkCode);
  }

  /**
   * oh and conName are not used here. The run flag only chooses how the script is referenced, not
   * which script is used.
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) 
       throws SQLException {
    // The default is a path that still contains the literal <JOB_TMP_DIRECTORY> token, so callers
    // that do not run the fix get a reference rather than an invocation.
    String utluptabdata = "<JOB_TMP_DIRECTORY>/utluptabdata.sql";
    if (run) {
        // In SQL*Plus, a line starting with @@ runs the named script, so this turns the resolved
        // path into a command that executes utluptabdata.sql.
        utluptabdata = "@@" + engine.getPathToFixUpScript("utluptabdata.sql");
    }
    // Both the plain path and the @@ command are wrapped as a PL/SQL action, so the caller treats
    // them the same way.
    return Action.newPlSqlAction(utluptabdata);
  }

}
