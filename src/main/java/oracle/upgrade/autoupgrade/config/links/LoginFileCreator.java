/*
 * Writes a filtered copy of the bundled login.sql script as login.sql in the gear's SQL file
 * directory, replacing any file already there, then passes control to the next link. Unlike the
 * first-execution checks elsewhere, it runs on every call. An I/O failure is logged as a warning
 * and turned into a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LoginFileCreator extends CLILink {

    private final ResourceFinder loginFileResource;
    private final Language lang;

    public LoginFileCreator() {
        loginFileResource = new ResourceFinder("common/sql/login.sql");
        lang = Language.getInstance();
    }

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        try {
            Path loginFile = Paths.get(gear.getSqlFileDir(), "login.sql");
            logger.info(lang.entxt("LFC_COPY", loginFile.toString()));
            Files.copy(filterResource(),
                    loginFile,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warn(lang.entxt("LFC_COPY_FAILED"), e);
            throw new ConfigurationError(lang.txt("LFC_COPY_FAILED"));
        }
        nextLink(gear);
    }

    /**
     * Reads the whole resource into memory and drops blank lines and lines whose first non-space
     * text is "--" or "Rem". For example, "  -- note" and an empty line are removed, while "SET
     * ECHO OFF" is kept. The match is case-sensitive and has no word boundary, so "Remark" is
     * dropped but "REM" is kept. Kept lines are rejoined with Constants.NEW_LINE, and both
     * decoding and encoding use the default charset.
     */
    private InputStream filterResource() throws IOException {
        Pattern ignorePattern = Pattern.compile("^\\s*(--|Rem)");
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(loginFileResource.getResourceAsStream()))) {
            while ((line = br.readLine()) != null) {
                Matcher m = ignorePattern.matcher(line);
                if (line.trim().length() == 0 || m.find()) {
                    continue;
                }
                sb.append(line).append(Constants.NEW_LINE);
            }
        }
        return new ByteArrayInputStream(sb.toString().getBytes());
    }
}
