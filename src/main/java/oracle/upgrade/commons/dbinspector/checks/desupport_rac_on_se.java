package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A Java implementation of an AutoUpgrade Check.
 *
 */
@CheckInfo(contact = "user_b",
		    fixable = false,
		    lastModified = "02/20/2019")
public class desupport_rac_on_se extends Check{

  public desupport_rac_on_se(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;          // Set if check is PDB compatible, false if it is NOT.  Hence, policy is to be PDB compatible unless there is a reason to not be
    fixable = false;               // No fix up for this check
    minIncVersion = Constants.NONE; // Min version for check to run
    // The bound is exclusive, so sources at 19 or later skip this check.
    maxExcVersion = Version.V19;   // Max version (exclusive) for check to run,  - None is no upper bound
    introducedInRelease = Version.V193;	// Set to version that check was introduced.
    
    stage = Stage.PRECHECKS;  // Which stages does the check run in.
    severity = Severity.WARNING;  // Default is a warning
  }
  
  @Override
  public Action checkCode(String oh, String conName) throws SQLException{
    
	  //skip check if CDB and not in root
    boolean isCDB = engine.getUpgradeConfig().isCdb();
    // This repeats the CDB test, so isRoot is always false for a non-CDB. Only PDBs of a CDB
    // return early; a non-CDB is still checked.
    boolean isRoot = engine.getUpgradeConfig().isCdb() &&
                     conName.equals("CDB$ROOT");

    if (isCDB && !isRoot) {
      return Action.newJavaResult("SUCCESS");
    }    
    //get the edition to check if target db is SE or not
    boolean isRacSEDB=false;
    // check if CLUSTER_DATABASE parameter is TRUE
    //if yes set isRacSEDB to true.
    if(engine.getUpgradeConfig().getDbEdition() == DbEdition.SE) {
      
      // Exactly one row means the parameter is TRUE. A null result, or any other row count, is
      // treated as not clustered.
      List<String> tmp = sql.quickSQL(conName,"SELECT 1 FROM sys.v$parameter WHERE upper(name) = 'CLUSTER_DATABASE' AND upper(value) = 'TRUE';",false);
      isRacSEDB= (tmp != null && tmp.size() ==1);
    }
    	
    if (isRacSEDB) {
     return Action.newJavaResult("FAILURE");
    }
     return Action.newJavaResult("SUCCESS");
  }
}
