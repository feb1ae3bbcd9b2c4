/*
 * Builds a PL/SQL block that estimates how much memory the Java VM's JIT needs during and after
 * upgrade, and reports whether _ncomp_shared_objects_dir is set. The constructor sets the check's
 * scope: containers allowed, not correctable by the tool, recommendation severity, prechecks
 * stage, and a version window. checkCode does not run the block itself; it returns it as an action
 * for the engine to run. The block prints SUCCESS on WIN_NT ports, when JAVAVM is not loaded, or
 * in a non-root container of a CDB. Otherwise it prints one '#'-separated line.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "02/20/2019")
public class javavm_jit_memory extends Check {

  public javavm_jit_memory(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V18;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V20;
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;
  }

  public Action checkCode(String oh, String conName) {

    // Resolved in Java before the block is built. It is TRUE only when the configuration says CDB
    // and the container name is exactly CDB$ROOT (case-sensitive equals), so it lands in the
    // PL/SQL as a bare TRUE or FALSE literal. Because of the short-circuit, conName is only
    // dereferenced when the configuration is a CDB, and a null conName throws only in that case.
    String db_is_root = (engine.getUpgradeConfig().isCdb() && (conName.equals("CDB$ROOT")))? "TRUE" : "FALSE";

    // The block scales its estimates per PDB. With DB_N_PDBS = 4 it reports 1.25*4 = 5 and 16*4 =
    // 64, printing a line such as "5#64# " when _ncomp_shared_objects_dir is unset, because param
    // then becomes a single space. With no PDBs it prints the defaults 1.25 and 16.
    String checkCode =
            engine.assemble("DECLARE",
                    "upg_mbytes  NUMBER := 1.25;",
                    "use_mbytes  NUMBER := 16;",
                    "param       VARCHAR2(256) := '';",
                    "",
                    "BEGIN",
                    "  -- Return success for WIN_NT platforms.",
                    "  -- The JIT memory model is different on this platform",
                    "  EXECUTE IMMEDIATE 'select dbms_utility.port_string from sys.dual'",
                    "        INTO param;",
                    "  IF instr(param,'WIN_NT') > 0 then",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "    RETURN;",
                    "  END IF;",
                    "",
                    "  param := '';",
                    "  IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
                    "     -- We only want to print this once. The code below will calculate the",
                    "     -- values needed for the single instance or all PDBs.",
                    "     IF DB_IS_CDB = FALSE OR " + db_is_root + " = TRUE THEN",
                    "       IF DB_N_PDBS > 0 THEN",
                    "         upg_mbytes := 1.25*DB_N_PDBS;",
                    "         use_mbytes := 16*DB_N_PDBS;",
                    "       END IF;",
                    "",
                    "       -- Check to see if _ncomp_shared_objects_dir is set",
                    "       BEGIN",
                    "         select value into param",
                    "         from sys.v$parameter where name ='_ncomp_shared_objects_dir';",
                    "         param := '_ncomp_shared_objects_dir is set and the path is ' || param;",
                    "       EXCEPTION",
                    "         WHEN NO_DATA_FOUND THEN",
                    "           -- _ncomp_shared_objects_dir not set",
                    "           param := ' ';",
                    "       END;",
                    "",
                    "       DBMS_OUTPUT.PUT_LINE(to_char(upg_mbytes) || '#' || to_char(use_mbytes) || '#' || param); -- always print if JAVAVM is loaded.",
                    "     ELSE",
                    "       DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- no print if other than ROOT for cdb.",
                    "     END IF; -- DB_IS_CDB = FALSE OR db_is_root = TRUE",
                    "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- do not print if the JAVAVM is not loaded.",
                    "  END IF; --  sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL",
                    "END  javavm_jit_memory_check;",
                    "/"
            );

    return Action.newPlSqlAction(checkCode);

  }
}
