package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Create the pluggable database for the upgrade
 */
public class CreatePluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {
	/**
	 * Target database name.
	 */
	private final String targetPdbName;

	/**
	 * The full name and path of the XML file.
	 */
	private final String xmlDescFullPath;

	/**
	 * Create pluggable database script
	 */
	private final Path createPdbScript;

	/**
	 * Path to the log file SQL*Plus generates
	 */
	private final Path createPdbLog;

	/**
	 * Option to use
	 */
	private final PdbConversionOption pdbConversionOption;

	/**
	 * Class constructor
	 *
	 * @param nonCDBToPDBProperties {@link NonCDBToPDBProperties}.
	 */
	public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
		this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
		this.xmlDescFullPath = nonCDBToPDBProperties.getXmlDescFullPath();

		// The script goes to TEMP_DIR and the log goes to the properties' base directory, both
		// named from the lower-cased database name. For example, database "ORCL" gives
		// createpdb_orcl plus the SQL or LOG file type.
		this.createPdbScript = Paths.get(this.upgcfg.path(Directories.TEMP_DIR.name()),
				"createpdb_" + this.upgcfg.getDbName().toLowerCase() + Constants.FileType.SQL);

		this.createPdbLog = Paths.get(this.upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
				"createpdb_" + this.upgcfg.getDbName().toLowerCase() + Constants.FileType.LOG);

		// This must run after createPdbScript is assigned, because getConversionOption reads that
		// file.
		this.pdbConversionOption = getConversionOption();

		this.upgLogger.info(lang.entxt("CREATE_PDB_FILE_NAME_CONVERT", pdbConversionOption.getFileNameConvert()));
	}

	/**
	 * This reuses the fileNameConvertOption from an earlier script only when the XML file and the
	 * script both exist, the line has the "COPY ..." form, and the value validates. Every other
	 * outcome falls back to the configured option.
	 */
	private PdbConversionOption getConversionOption() {
		PdbConversionOption originalPdbOption = upgcfg.getTargetPdbCopyOption();
		String originalExpression = originalPdbOption.getFileNameConvert();

		// See if the XML file exists and if there is a createPDB file
		if (Files.exists(Paths.get(getNonCDBToPDBProperties().getXmlDescFullPath())) &&
				Files.exists(this.createPdbScript)) {
			try {
				// Read the file
				String contentOnDisk = Utilities.readFile(this.createPdbScript.toString());

				// regex to find
				// define fileNameConvertOption = "COPY <>"
				Pattern convertPattern = Pattern.compile("^define\\s*fileNameConvertOption\\s*=\\s*\"\\s*COPY\\s*(.*?)\"$"
						, Pattern.MULTILINE);
				// With MULTILINE, ^ and $ anchor to one line, and the group runs from after COPY
				// to the line's last quote. For example, the line define fileNameConvertOption =
				// "COPY FILE_NAME_CONVERT=('a','b')" yields FILE_NAME_CONVERT=('a','b').
				Matcher convertMatcher = convertPattern.matcher(contentOnDisk);
				// Only the first matching line is used.
				if (convertMatcher.find()) {
					String userExpression = convertMatcher.group(1);
					PdbConversionOption diskPdbOption = PdbConversionOption
							.createCopyInstanceForConfigFile(userExpression);

					// OK. Try to validate it
					if (diskPdbOption.validate(this.upgLogger, false)) {
						// All good, use it
						return diskPdbOption;
					} else {
						// Log the rejected expression for problem determination
						this.upgLogger.warn(lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH",
										this.createPdbScript.toString(), userExpression, originalExpression),
								lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(),
										userExpression, originalExpression));

						return originalPdbOption;
					}
				} else {
					// This looser pattern catches a define in any other form so it can be logged.
					// It is never used as the option.
					Pattern convertPatternSimple = Pattern.compile("^define\\s*fileNameConvertOption\\s*=\\s*(.*)$",
							Pattern.MULTILINE);
					Matcher convertMatcherSimple = convertPatternSimple.matcher(contentOnDisk);

					if (convertMatcherSimple.find()) {
						// The fileNameConvertOption is defined, but not in the "COPY ..." form
						this.upgLogger.warn(
								lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(),
										convertMatcherSimple.group(1), originalExpression),
								lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH", this.createPdbScript.toString(),
										convertMatcherSimple.group(1), originalExpression));
						return originalPdbOption;
					} else {
						// No "define fileNameConvertOption" found in the file
						// Let's throw a warning and use the default
						this.upgLogger.warn(
								lang.entxt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN", this.createPdbScript.toString(),
										originalExpression),
								lang.txt("CREATE_PDB_FILE_NAME_NO_MATCH_UNKNOWN",
										this.createPdbScript.toString(), originalExpression)
						);

						return originalPdbOption;
					}
				}
			} catch (UpgException e) {
				// OK, not used the file. Add a warning to the log file
				this.upgLogger.warn(lang.entxt("FILE_NOT_READABLE", this.createPdbScript.toString()),
						lang.txt("FILE_NOT_READABLE", this.createPdbScript.toString()));
				// An unreadable script is not fatal; the configured option is used.
				return originalPdbOption;
			}
		}
		// With no XML file or no earlier script, the configured option is used without a warning.
		return originalPdbOption;
	}

	/**
	 * Create the pluggable database.
	 *
	 * @throws AutoUpgException if the PDB could not be created.
	 */
	@Override
	public void action() throws AutoUpgException {
		updateMessageAndDetails(getMessage(), lang.txt("CREATE_PDB"));
		this.upgLogger.info(lang.entxt("CREATE_PDB"));
		// Execute the create pluggable database script
		this.upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB", targetPdbName, upgcfg.getTargetCdb()));
		// If this throws, the CDB switch below is skipped.
		executeCreatePluggableDatabase();
		this.upgLogger.info(lang.entxt("CREATE_PLUGGABLE_PDB_SUCCESSFUL", targetPdbName, upgcfg.getTargetCdb()));

		// Set the CDB to $TARGET
		upgcfg.setCDBAfterPdbCreation(this.upgLogger);

		updateDetails(lang.txt("END_CREATE_PDB"));
		this.upgLogger.info(lang.entxt("END_CREATE_PDB"));
	}

	private void executeCreatePluggableDatabase() throws AutoUpgException {
		// The script is rewritten on every run. The constructor first parsed any earlier copy of
		// this file, so a valid "COPY ..." value edited into it is carried into the new content.
		boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(this.createPdbScript, getScriptContent(),
				this.upgLogger);
		if (contentWritten && Files.exists(this.createPdbScript)) {
			// Pattern that never matches: no error is ignored
			final Pattern ignorePattern = Pattern.compile("$^");

			try {
				execScript(this.createPdbScript, this.createPdbLog, ignorePattern,
						oracle.upgrade.commons.context.Constants.ERROR3004, true);
			} catch (AutoUpgException e) {
				// Only a log line that starts with ORA-65005 triggers the extra error message.
				final Pattern oraPattern = Pattern.compile("^ORA-65005:");
				Optional<String> ora65005 =
						errorList.stream().filter(line -> oraPattern.matcher(line).find()).findAny();

				if (ora65005.isPresent()) {
					// Make it very very clear
					this.upgLogger.error(lang.entxt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName,
									this.upgcfg.getTargetCdb(), this.createPdbLog.toString(),
									this.createPdbScript.toString()),
							lang.txt("CREATE_PLUGGABLE_PDB_FAILED", targetPdbName,
									this.upgcfg.getTargetCdb(), this.createPdbLog.toString(),
									this.createPdbScript.toString()));
				}
				// The same exception is rethrown whether or not the extra message was logged.
				throw e;
			}
		} else {
			// Process failed. Cannot continue
			throw new AutoUpgException(oracle.upgrade.commons.context.Constants.ERROR3000);
		}
	}

	/**
	 * The format string takes three %s values, in this order: PDB name, XML path, conversion
	 * expression. The translated Rem lines are part of the format string, so a '%' in them would
	 * be read as a format specifier.
	 */
	private String getScriptContent() {
		final String createPdbContentPreformat = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
				// Initialize the SQL*Plus session
				"set echo OFF",
				"set verify ON",
				"set define \"&\"",
				"",
				"",
				"Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG1", this.upgcfg.getTargetCdb()),
				"define pdbName = \"%s\"",
				"",
				"",
				"Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG2", this.targetPdbName),
				"define xmlFilePath = \"%s\"",
				"",
				"",
				"Rem " + lang.txt("CREATE_PDB_SCRIPT_MSG3"),
				"define fileNameConvertOption = \"%s\"",
				"",
				"",
				"create pluggable database \"&pdbName\" using " +
						"'&xmlFilePath' &fileNameConvertOption tempfile reuse;",
				""
		);

		// The conversion expression written here must keep the define line shape the patterns
		// above parse back.
		return String.format(createPdbContentPreformat, this.targetPdbName, this.xmlDescFullPath,
				this.pdbConversionOption.getCopyNoCopyExpression());
	}

	/**
	 * Run the create pluggable database.
	 *
	 * @throws AutoUpgException for database errors, I/O errors.
	 */
	@Override
	public void executeStep() throws AutoUpgException {
		action();
	}

	/**
	 * The message to show.
	 *
	 * @return the message.
	 */
	@Override
	public String getMessage() {
		return lang.txt("CREATE_PDB_MSG");
	}
}
