package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Reads a process's output on a thread of its own, so that a full pipe cannot stall the process.
 */
public final class ReadInputStream {

    private ReadInputStream() {
    }

    /**
     * @param echo where each line is also printed, or null
     * @return the started reading thread
     */
    public static Thread asynchronousRead(InputStream in, StringBuffer out, PrintStream echo, UpgLogger logger) {
        Thread thread = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = br.readLine()) != null) {
                    out.append(line).append(System.lineSeparator());
                    if (echo != null) {
                        echo.println(line);
                    }
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        });
        thread.start();
        return thread;
    }
}
