package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *  A Java implementation of an AutoUpgrade Check.
 */
@CheckInfo(contact = "user_f",
    fixable = false,
    lastModified = "09/12/2019")
public class dv_no_ols extends Check {

  /**
   * Constructor copied from Superclass, with its comments.
   * 
   * @param engine The engine running this instance of the check. The engine
   *          will encapsulate itself, which is everything needed for the check
   *          to perform.
   */
  public dv_no_ols(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true; // Set if check is PDB compatible, false if it is NOT.
                           // Hence, policy is to be PDB compatible unless there
                           // is a reason to not be
    fixable = false; // No fix up for this check
    minIncVersion = Constants.NONE; // Min version for check to run
    maxExcVersion = Constants.NONE; // Max version (exclusive) for check to run,
                                    // - None is no upper bound
    introducedInRelease = Version.V20; // Set to version that check was
                                       // introduced.
    stage = Stage.PRECHECKS; // Which stages does the check run in.
    severity = Severity.ERROR; // Error
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The dynamic query yields 1 only when DVSYS exists and LBACSYS does not. No row raises
    // NO_DATA_FOUND, which WHEN OTHERS swallows like any other error, leaving is_lbacsys_missing
    // at 0 and the check passing. doc_name must hold the version text plus the longer title within
    // 140 characters. An overflow raises VALUE_ERROR in the outer block, which has no handler.
    String checkCode = engine.assemble("DECLARE",
        "  is_lbacsys_missing NUMBER := 0;",
        "  doc_name           VARCHAR2(140) := ''; -- holds the name of the doc that",
        "                                          -- points to the section on",
        "                                          -- installing Oracle Label Security",
        "",  
        "BEGIN",
        "  BEGIN",
        "      EXECUTE IMMEDIATE",
        "      'SELECT 1 FROM sys.dual WHERE",
        "         (SELECT COUNT(*) FROM user$ where name = ''LBACSYS'') = 0 and",
        "         (SELECT COUNT(*) FROM user$ where name = ''DVSYS'') = 1'",
        "       INTO is_lbacsys_missing;",
        "  EXCEPTION",
        "  WHEN OTHERS THEN NULL;",
        "  END;",
        "",  
        "  IF (is_lbacsys_missing = 1) THEN",
        "    IF ('DB_VERSION_1_DOT'>='18.0') THEN",
        "      doc_name := 'DB_VERSION_1_DOT' ||",
        "            ' Oracle Label Security Administrator Guide,' ||",
        "            ' Section 15: Performing DBA Functions Under Oracle Label Security';",
        "    ELSE",
        "      doc_name := 'DB_VERSION_3_DOTS' ||",
        "            ' Oracle Label Security Administrator Guide,' ||",
        "            ' Section 12: Performing DBA Functions Under Oracle Label Security';",
        "    END IF;",
        "",
        "    DBMS_OUTPUT.PUT_LINE(doc_name);",
        "    return;",
        "  END IF;",
        "",  
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END dv_no_ols_check;",
        "/");

    return Action.newPlSqlAction(checkCode);
  }

}
