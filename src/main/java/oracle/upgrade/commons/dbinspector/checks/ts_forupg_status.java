/*
 * Prechecks that every tablespace used by Oracle-owned schemas, or by the database default, is
 * ONLINE, and offers a fixup. Both methods build PL/SQL around the same dynamic query. The query
 * gathers schemas from the component registries and from flagged user rows, then collects the
 * tablespaces those schemas default to or hold segments in. It adds the default permanent
 * tablespace and the tablespaces of objects listed in sys.modeltab$, and keeps those whose status
 * is not ONLINE. The check lists them as an error, and the fixup issues ALTER TABLESPACE READ
 * WRITE on each.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "tlee", fixable = true, lastModified = "01/24/19")
public class ts_forupg_status extends Check {

    /**
     * Applies to every source version, runs in PDBs, and blocks the upgrade as an error when it
     * fires.
     */
    public ts_forupg_status(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V19;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    /**
     * oh and conName are not used to build the block.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // tablespaces starts as NULL, because Oracle treats '' as NULL, and that lets the IS NOT
        // NULL test later detect an empty result. pivot_users unions schema numbers from registry$
        // and registry$schemas in the SERVER namespace with user$ rows of type 1 whose spare1 has
        // bit 256 set, then maps them to user names. Because the sources are joined with UNION,
        // each tablespace appears only once.
        String checkCode =
                engine.assemble("DECLARE",
                        "  tablespaces VARCHAR2(4000) := '';",
                        "  query VARCHAR2(4000);",
                        "  type cursor_t is ref cursor;",
                        "  tmp_cursor cursor_t;",
                        "  tbs_header VARCHAR2(100) := 'Tablespace<br> -----------------------------<br>';",
                        "  tbs_name SYS.DBA_TABLESPACES.TABLESPACE_NAME%TYPE;",
                        "BEGIN",
                        "  query := 'with pivot_users as",
                        "                  (SELECT username",
                        "                  FROM sys.dba_users",
                        "                  where user_id in (",
                        "                    SELECT schema# FROM sys.registry$",
                        "                        WHERE namespace = ''SERVER''",
                        "                       UNION",
                        "                        SELECT schema# FROM sys.registry$schemas",
                        "                        WHERE namespace = ''SERVER''",
                        "                       UNION",
                        "                        SELECT user# FROM sys.user$",
                        "                        WHERE type#=1 AND bitand(spare1,256)=256))",
                        "                  SELECT tablespace_name",
                        "                  FROM sys.dba_tablespaces",
                        "                  WHERE status <>''ONLINE'' and tablespace_name IN",
                        "                  (",
                        "                  SELECT property_value",
                        "                   FROM sys.database_properties",
                        "                   WHERE property_name = ''DEFAULT_PERMANENT_TABLESPACE''",
                        "                 UNION",
                        "                  SELECT default_tablespace",
                        "                  FROM sys.dba_users",
                        "                  WHERE username IN (SELECT username FROM pivot_users)",
                        "                 UNION",
                        "                  SELECT tablespace_name",
                        "                  FROM sys.dba_segments",
                        "                  WHERE owner IN (SELECT username FROM pivot_users)",
                        "                 UNION",
                        "                  SELECT t.name",
                        "                  FROM sys.modeltab$ m, sys.ts$ t, sys.sys_objects s",
                        "                  WHERE m.obj#=s.object_id and s.ts_number=t.ts#",
                        "                 )';",
                        "",
                        "  --Inspect the database to make sure there are no tablespaces from Oracle owned users",
                        "  --whose stauts is different than ONLINE",
                        "  OPEN tmp_cursor FOR query;",
                        "  LOOP",
                        "          FETCH tmp_cursor INTO tbs_name;",
                        "          EXIT WHEN tmp_cursor%NOTFOUND;",
                        "          tablespaces := tablespaces || ' ' || tbs_name || '<br> ';",
                        "  END LOOP;",
                        "  CLOSE tmp_cursor;",
                        "",
                        "  IF (tablespaces IS NOT NULL) THEN",
                        "          tablespaces := SUBSTR(tablespaces, 1, LENGTH(tablespaces) - 5); --Remove last line break",
                        "          tablespaces := tbs_header || tablespaces;",
                        "          DBMS_OUTPUT.PUT_LINE(tablespaces);",
                        "  ELSE",
                        "          DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                        "  END IF;",
                        "END;",
                        "/");
        // Each name is appended as ' NAME<br> ', so the last five characters are always the
        // trailing '<br> '. For example, USERS and TOOLS give ' USERS<br>  TOOLS<br> ', which is
        // trimmed to ' USERS<br>  TOOLS' and printed under the header; no rows print SUCCESS.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * run does not change the result; the same block is returned either way.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

        // Repeats the check's query word for word, so editing one copy without the other makes the
        // fixup act on a different set than the check reports. The set is fixed when the cursor
        // opens, and each tablespace in it is altered READ WRITE through dynamic SQL. The block
        // has no exception handler, so a failing ALTER raises out of it and stops the remaining
        // tablespaces.
        String fixUpCode =
                engine.assemble("DECLARE",
                        "  tablespaces VARCHAR2(4000) := '';",
                        "  query VARCHAR2(4000);",
                        "  type cursor_t is ref cursor;",
                        "  tmp_cursor cursor_t;",
                        "  tbs_header VARCHAR2(100) := 'Tablespace<br> -----------------------------<br>';",
                        "  tbs_name SYS.DBA_TABLESPACES.TABLESPACE_NAME%TYPE;",
                        "BEGIN",
                        "  query := 'with pivot_users as",
                        "                  (SELECT username",
                        "                  FROM sys.dba_users",
                        "                  where user_id in (",
                        "                    SELECT schema# FROM sys.registry$",
                        "                        WHERE namespace = ''SERVER''",
                        "                       UNION",
                        "                        SELECT schema# FROM sys.registry$schemas",
                        "                        WHERE namespace = ''SERVER''",
                        "                       UNION",
                        "                        SELECT user# FROM sys.user$",
                        "                        WHERE type#=1 AND bitand(spare1,256)=256))",
                        "                  SELECT tablespace_name",
                        "                  FROM sys.dba_tablespaces",
                        "                  WHERE status <>''ONLINE'' and tablespace_name IN",
                        "                  (",
                        "                  SELECT property_value",
                        "                   FROM sys.database_properties",
                        "                   WHERE property_name = ''DEFAULT_PERMANENT_TABLESPACE''",
                        "                 UNION",
                        "                  SELECT default_tablespace",
                        "                  FROM sys.dba_users",
                        "                  WHERE username IN (SELECT username FROM pivot_users)",
                        "                 UNION",
                        "                  SELECT tablespace_name",
                        "                  FROM sys.dba_segments",
                        "                  WHERE owner IN (SELECT username FROM pivot_users)",
                        "                 UNION",
                        "                  SELECT t.name",
                        "                  FROM sys.modeltab$ m, sys.ts$ t, sys.sys_objects s",
                        "                  WHERE m.obj#=s.object_id and s.ts_number=t.ts#",
                        "                 )';",
                        "",
                        "  --Inspect the database to make sure there are no tablespaces from Oracle owned users",
                        "  --whose stauts is different than ONLINE",
                        "  OPEN tmp_cursor FOR query;",
                        "  LOOP",
                        "          FETCH tmp_cursor INTO tbs_name;",
                        "          EXIT WHEN tmp_cursor%NOTFOUND;",
                        "          EXECUTE IMMEDIATE 'ALTER TABLESPACE ' || tbs_name || ' READ WRITE';",
                        "  END LOOP;",
                        "  CLOSE tmp_cursor;",
                        "END;",
                        "/");

        // Returned as a PL/SQL action; unlike the check, this block prints nothing.
        return Action.newPlSqlAction(fixUpCode);
    }

}
