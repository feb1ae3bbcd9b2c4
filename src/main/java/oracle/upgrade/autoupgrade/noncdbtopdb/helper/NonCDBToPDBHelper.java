package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * NonCDB To PDB Helper used to save frequently used logic.
 *
 */
public class NonCDBToPDBHelper {

    private static final Language lang = Language.getInstance();

    private NonCDBToPDBHelper() {}

    /**
     * Create a thread as a reader. Read the output of the process until it ends,
     * and write the output into a file. This is needed to create completely
     * non-blocking reading.
     *
     * @param process external process to be read
     * @param outputPath path of the file where output of the process will be written to
     * @param errorList error lines found in the process output and errors which appear
     *        during reading of the process output are added in this list
     * @param ignoredErrors pattern used to ignore errors in the logs during restoration
     * @param logger logger
     */
    public static void stdoutReader(final Process process, Path outputPath,
                                      final List<String> errorList, final Pattern ignoredErrors, final UpgLogger logger) {

        // The old log is moved aside on the caller's thread before the reader starts, because the
        // writer below appends and would otherwise add to the previous run's output.
        backupFile(outputPath, logger);

        new Thread(() -> {

            // A failure to create the directory is only logged; opening the writer then fails, and
            // the catch below reports it through errorList.
            if (!Files.exists(outputPath.getParent())) {
                try {
                    Files.createDirectories(outputPath.getParent());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // CREATE makes the file if it is missing, and APPEND keeps anything already written to
            // it.
            final StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.APPEND};

            try (final InputStream stdout = process.getInputStream();
                final BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                final BufferedWriter bw =
                    Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8, options)) {

                String output;
                bw.append("Start of SQL*Plus output").append(Constants.NEW_LINE);
                // Prefixes are matched only at the start of a line, in any case. "ORA-01017: ..."
                // counts as an error, but an indented "  ORA-01017" does not.
                final Pattern errorPattern = Pattern.compile(
                    "^(ORA-|PLS-|Warning|SP2-)", Pattern.CASE_INSENSITIVE);

                while ((output = br.readLine()) != null) {
                    // ignoredErrors must not be null. A line is recorded only when it matches an
                    // error prefix and does not match ignoredErrors.
                    boolean isMessageIgnored = ignoredErrors.matcher(output).find();
                    boolean isErrorMessage = errorPattern.matcher(output).find();

                    // Every line goes to the file, whether or not it is classified as an error.
                    bw.append(output).append(System.lineSeparator());
                    if (!isMessageIgnored && isErrorMessage) {
                        errorList.add(output);
                    }
                }
            } catch (IOException e) {
                // log the error and keep it in the error list
                logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
                // errorList is filled from the reader thread, so the caller cannot treat it as
                // complete until the process output has ended.
                errorList.add(e.getMessage());
            }
        }, "noncdb_to_pdb-rdr").start();
    }

    /**
     * Renames an existing log with a timestamp, e.g. out.log becomes out_ followed by 14 digits
     * then .log. A missing file is only logged.
     */
    private static void backupFile(Path outputPath, final UpgLogger logger) {
        if (!Files.exists(outputPath)) {
            logger.info(lang.entxt("NO_BACKUP_COPY_CREATED", outputPath.toString()));
            return;
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        final String formattedDate = dateFormat.format(new Date());
        final String fileName = outputPath.getFileName().toString()
            .replaceAll(".log$", "_" + formattedDate + ".log");
        final Path destPath = Paths.get(outputPath.getParent().toString(), fileName);

        try {
            logger.info(lang.entxt("MOVE_FILE", outputPath.toString(), destPath.toString()),
                lang.txt("MOVE_FILE", outputPath.toString(), destPath.toString()));
            Files.move(outputPath, destPath);
        } catch (IOException e) {
            // A failed move is logged at info level and not rethrown, so the reader then appends
            // to the existing file.
            logger.info(lang.entxt("MOVE_FILE_FAILED", outputPath.toString(), destPath.toString()),
                lang.txt("MOVE_FILE_FAILED", outputPath.toString(), destPath.toString()));
        }
    }

    /**
     * Cleanup the file before creation.
     * @param file creates file without content or writes string into the file
     *             (if the file does exist, it will be overwritten)
     * @param content string written to the file
     * @return true if the file was cleaned up and saved content without error,
     * 		   false if the file is directory or write error occured.
     */
    public static boolean createFileWithContent(Path file, String content, final UpgLogger logger) {
        if (Files.exists(file)) {
            // An existing non-regular path, such as a directory, is left untouched and reported as
            // false.
            if (!Files.isRegularFile(file)) {
                return false;
            }
            try {
                Files.delete(file);
            } catch (IOException e) {
                final String msgeng = lang.entxt("ERROR_DELETING_FILE", file, lang.entxt("CONTINUE"));
                final String msgloc = lang.txt("ERROR_DELETING_FILE", file, lang.txt("CONTINUE"));
                logger.error(msgeng, e, msgloc);
                return false;
            }
        }

        try (FileWriter fw = new FileWriter(file.toString());
            PrintWriter writer = new PrintWriter(fw)) {
            // println adds a line separator, so the file always ends with a newline, even for
            // empty content.
            writer.println(content);
            if (writer.checkError()) {
                throw new IOException(file.toString());
            }
            return true;
        } catch (IOException e) {
            final String msgeng = lang.entxt("ERROR_WRITING_FILE", file, lang.entxt("CONTINUE"));
            final String msgloc = lang.txt("ERROR_WRITING_FILE", file, lang.txt("CONTINUE"));
            logger.error(msgeng, e, msgloc);
            return false;
        }
    }
}
