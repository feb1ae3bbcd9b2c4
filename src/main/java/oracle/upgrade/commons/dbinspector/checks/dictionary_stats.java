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
@CheckInfo(contact = "USER_C",
    fixable = true, lastModified = "05/14/17")
public class dictionary_stats extends Check {

  /**
   * Constructor copied from Superclass, with its comments.
   * 
   * @param engine The engine running this instance of the check. The engine
   *          will encapsulate itself, which is everything needed for the check
   *          to perform.
   */
  public dictionary_stats(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true; // Flag to indicate if check is PDB compatible
    fixable = true; // Set to false if there is no fix up
    minIncVersion = Constants.NONE; // Minimum 'from' version to run on
    maxExcVersion = Constants.NONE; // Max version (exclusive) - None is no
                                    // limit.
    stage = Stage.PRECHECKS; // Default stages
    severity = Severity.RECOMMEND; // Recommendation
    rootFirst = true; // Check will execute in the root before the PDBs.
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // Counts gather_dictionary_stats, or gather_schema_stats on SYS or SYSTEM, started within the
    // last 8 days. A gather is excluded when a later matching delete exists on the same target.
    // The delete name is the gather name with 'gather' replaced by 'delete', e.g.
    // gather_schema_stats becomes delete_schema_stats. The nvl to 'D' lets two null targets
    // compare equal. Any output other than SUCCESS is the version token followed by a guide title
    // picked by comparing the version tokens.
    String checkCode = engine.assemble("DECLARE",
        "dictionary_stats_recent  NUMBER := 0;",
        "doc_name                 VARCHAR2(80) := '';  -- holds the name of the doc that",
        "                                              -- points to the section on",
        "                                              -- managing optimizer statistics",
        "BEGIN",
        "  select COUNT(operation) into dictionary_stats_recent",
        "  from SYS.DBA_OPTSTAT_OPERATIONS doo1",
        "  where ((operation  = 'gather_dictionary_stats') OR",
        "         ((operation  = 'gather_schema_stats' AND",
        "          (TARGET = 'SYS' OR TARGET = 'SYSTEM')))) AND",
        "          not exists(select 1",
        "                     from SYS.DBA_OPTSTAT_OPERATIONS doo2",
        "                     where doo2.operation = replace(doo1.operation, 'gather', 'delete') AND",
        "                           nvl(doo2.target, 'D') = nvl(doo1.target, 'D') AND",
        "                           doo2.start_time > doo1.start_time) AND",
        "        start_time > systimestamp -  INTERVAL '8'  DAY;",
        "",
        "  -- If recent enough we are good",
        "  IF (dictionary_stats_recent != 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    doc_name := 'DB_VERSION_3_DOTS';",
        "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
        "      doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
        "    ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
        "      doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
        "    ELSE",
        "      doc_name := doc_name || ' Oracle Database Upgrade Guide';",
        "    END IF;",
        "    DBMS_OUTPUT.PUT_LINE(doc_name);",
        "  END IF;",
        "END;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) 
       throws SQLException {
    // Gathering SYS and SYSTEM schema stats logs gather_schema_stats operations on exactly the
    // targets the check counts. A later run within 8 days therefore passes.
    String fixCode = engine.assemble("DECLARE",
        "BEGIN",
        "   SYS.DBMS_STATS.GATHER_INDEX_STATS('SYS', 'I_OBJ#');",
        "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYS');",
        "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYSTEM');",        
        "END;",
        "/");

    return Action.newPlSqlAction(fixCode);
  }

}
