/*
 * Checks whether the database's Java VM responds by calling dbms_java.longname inside a PL/SQL
 * block, and relays the outcome as a result string. Unlike checks that only return a block,
 * checkCode runs this one itself through sql.quickSQL and maps what comes back. A normal run
 * yields the first output line, either SUCCESS or SQLCODE#SQLERRM, and empty output yields
 * FAILURE. On a SQLException, hasCheckReportedError pulls a code#message out of the exception text
 * and stores it in reportedOraMsg for checkCode to read straight afterwards.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "10/10/18")
public class javavm_status extends Check {
  
  /**
   * Matches a line that starts with '-', one to five digits and '#', then takes the shortest text
   * up to the first ']', leaving the bracket out. For an error line "-1234#some text]", group 1 is
   * "-1234#some text".
   */
  private static final Pattern FAILED_CHECK_PATTERN =  Pattern
      .compile("^(-[\\d]{1,5}#.*?)]", Pattern.MULTILINE | Pattern.DOTALL);

  private String reportedOraMsg;
  

  public javavm_status(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }
  
  

  public Action checkCode(String oh, String conName) {
    List<String> result;
    
    
    String checkCode = engine.assemble(
    "DECLARE",
    "  javavm      VARCHAR2(20):='ok';",
    "  error       VARCHAR2(20);",
    "  message     VARCHAR2(1000);",
    "BEGIN",
    "  ",
    "    IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
    "        BEGIN",
    "            EXECUTE IMMEDIATE 'declare junk varchar2(10):=dbms_java.longname(''foo''); begin null; end;';",
    "        EXCEPTION",
    "            WHEN OTHERS THEN ", 
    "                javavm  := 'notok'; ",
    "                error   := SQLCODE;",
    "                message := SQLERRM;",
    "        END;",
    "    END IF;",
    "  ",
    "    if (javavm='ok') then",
    "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "    ELSE",
    "      DBMS_OUTPUT.PUT_LINE(error||'#'||message);",
    "    end if;",
    "END;",
    "/"
    );
    
    
    try {
      result = sql.quickSQL(conName, checkCode);
    } catch (SQLException e) {
      if (hasCheckReportedError(e.getMessage())) {
        return Action.newJavaResult(reportedOraMsg);
      }
      // Any SQLException whose text lacks that pattern is reported as a lost connection.
      return Action.newJavaResult("ORA-03114#not connected to ORACLE");
    }
    
    if (result.size() != 0) {
      if (result.get(0).equals("SUCCESS")) {
        return Action.newJavaResult("SUCCESS");
      } else {
        return Action.newJavaResult(result.get(0));
      }
    } else {
      return Action.newJavaResult("FAILURE");
    }
  }
  
  
  private boolean hasCheckReportedError(String errorStr) {
    Matcher m = FAILED_CHECK_PATTERN.matcher(errorStr);
    if (m.find()) {
      reportedOraMsg = m.group(1).trim();
      return true;
    }
    return false;
  }
  
}
