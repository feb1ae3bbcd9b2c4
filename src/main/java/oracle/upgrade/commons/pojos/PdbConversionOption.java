package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.UpgradeConfigDBValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * How a non-CDB's files go into its new PDB, from target_pdb_copy_option: N/A keeps them where
 * they are (NOCOPY); file_name_convert=... copies them, with the names converted, or with
 * file_name_convert=NONE into the target CDB's own file destination.
 */
public final class PdbConversionOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern FILE_NAME_CONVERT = Pattern.compile(
            "NONE|\\(\\s*'[^']*'\\s*,\\s*'[^']*'(\\s*,\\s*'[^']*'\\s*,\\s*'[^']*')*\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    private final String fileNameConvert;

    private PdbConversionOption(String fileNameConvert) {
        this.fileNameConvert = fileNameConvert;
    }

    /**
     * @param configValue the value of target_pdb_copy_option
     */
    public static PdbConversionOption fromConfig(String configValue) {
        String value = configValue.trim();
        if (value.equalsIgnoreCase("N/A")) {
            return new PdbConversionOption(null);
        }
        return new PdbConversionOption(value.replaceFirst("(?i)^file_name_convert\\s*=\\s*", "").trim());
    }

    /**
     * @param expression what follows COPY in a createpdb script's fileNameConvertOption, e.g.
     *                   FILE_NAME_CONVERT=('/a/','/b/')
     */
    public static PdbConversionOption createCopyInstanceForConfigFile(String expression) {
        return fromConfig(expression);
    }

    public boolean isCopy() {
        return fileNameConvert != null;
    }

    /**
     * @return the expression of FILE_NAME_CONVERT, or null for NOCOPY
     */
    public String getFileNameConvert() {
        return fileNameConvert;
    }

    /**
     * A copy without names to convert needs the target CDB to place the files itself, so its
     * db_create_file_dest must be set.
     */
    public boolean validateTargetCDB(UpgradeConfigDBValidator targetCDB, UpgLogger logger) {
        if (!isCopy() || !fileNameConvert.equalsIgnoreCase("NONE")) {
            return true;
        }
        Optional<String> dest = targetCDB.getParameterValue("db_create_file_dest");
        logger.info("db_create_file_dest of the target CDB: " + dest.orElse("N/A"));
        return dest.isPresent() && !dest.get().trim().isEmpty();
    }

    /**
     * @param warn whether a wrong expression is logged as a warning
     * @return whether FILE_NAME_CONVERT is NONE or pairs of quoted names in parentheses; NOCOPY is
     * valid
     */
    public boolean validate(UpgLogger logger, boolean warn) {
        boolean valid = !isCopy() || FILE_NAME_CONVERT.matcher(fileNameConvert).matches();
        if (!valid && warn) {
            logger.warn(Language.getInstance().entxt("PDB_COPY_OPTION_INVALID", fileNameConvert),
                    Language.getInstance().txt("PDB_COPY_OPTION_INVALID", fileNameConvert));
        }
        return valid;
    }

    /**
     * @return the clause of create pluggable database: NOCOPY, or COPY FILE_NAME_CONVERT=...
     */
    public String getCopyNoCopyExpression() {
        return toString();
    }

    @Override
    public String toString() {
        return isCopy() ? "COPY FILE_NAME_CONVERT=" + fileNameConvert : "NOCOPY";
    }
}
