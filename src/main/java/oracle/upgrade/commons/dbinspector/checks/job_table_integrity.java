/*
 * Produces a PL/SQL block that walks every row of sys.job$ in job order and validates three things
 * per job: a non-null what, an owner found in sys.dba_users, and an interval expression that
 * parses. The interval is only parsed, never executed, by wrapping it in a select that casts it to
 * timestamp with time zone through dbms_sql. Each problem is appended to invalid_jobs with a <br>
 * separator and sets have_errors. checkCode returns the block as an action without running it, and
 * the constructor sets warning severity with maxExcVersion at V19.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "11/14/2018")
public class job_table_integrity extends Check {

  public job_table_integrity(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V19;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  public Action checkCode(String oh, String conName) {

    // Intervals that are null, or that read as the text NULL in any case because of upper, are
    // skipped. When the parse raises, the handler closes the cursor only if dbms_sql.is_open
    // reports it open, so a failure inside open_cursor does not cause a second error, and the
    // offending expression is echoed into invalid_jobs. A powner missing from dba_users lands in
    // the others handler of its own inner block, so the loop carries on to the next job.
    String checkCode =
        engine.assemble(
            "DECLARE",
            "  next_date int;",
            "  invalid_jobs varchar2(4000) := '';",
            "  interval_col varchar2(4000) ;",
            "  uname VARCHAR2(128);",
            "  have_errors NUMBER := 0;",
            "BEGIN",
            "  for job in (select job, interval#, what, powner from sys.job$ order by job) loop",
            "    if job.what is null then",
            "      invalid_jobs :=    invalid_jobs",
            "                      || job.job",
            "                      || ' cannot have a null ''what'' field <br>';",
            "      have_errors := 1;",
            "    end if;",
            "    begin",
            "      select username into uname from sys.dba_users where username = job.powner;",
            "    exception when others then",
            "      invalid_jobs :=    invalid_jobs",
            "                      || job.job",
            "                      || ' has an invalid powner field: '",
            "                      || job.powner || ' <br>';",
            "      have_errors := 1;",
            "    end;",
            "    if job.interval# is not null and upper(job.interval#) <> 'NULL' then",
            "",
            "      /*",
            "       *  interval_col is only used to parse a statement, not execute, so this is safe",
            "       *  only other alternative is to add a sink node, which may not be available for values returned from cursors",
            "       */",
            "      interval_col := sys.dbms_assert.noop(job.interval#);",
            "      begin",
            "        next_date := dbms_sql.open_cursor();",
            "                dbms_sql.parse(next_date,"
                + "                       'select cast((' || interval_col || ') as timestamp with time zone) from sys.dual',"
                + "                       dbms_sql.native);",
            "        dbms_sql.close_cursor(next_date);",
            "      exception when others then",
            "        if dbms_sql.is_open(next_date) then dbms_sql.close_cursor(next_date); end if;",
            "        invalid_jobs :=    invalid_jobs",
            "                        || job.job",
            "                        || ' has invalid interval expression: '",
            "                        || interval_col || ' <br>';",
            "        have_errors := 1;",
            "      end;",
            "    end if;",
            "  end loop;",
            "",
            "  if have_errors = 1 then",
            "    dbms_output.put_line('FAILURE');",
            "  end if;",
            "",
            "  dbms_output.put_line('SUCCESS');",
            "END;",
            "/");

    return Action.newPlSqlAction(checkCode);
  }
}
