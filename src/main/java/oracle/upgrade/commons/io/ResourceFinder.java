/*
 * Loads a bundled file from the class path below /resources/, either as a stream or as UTF-8 text.
 */
package oracle.upgrade.commons.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A bundled resource, by its path below the resources folder.
 */
public final class ResourceFinder {
    private final String path;

    public ResourceFinder(String path) {
        this.path = "/resources/" + path;
    }

    public InputStream getResourceAsStream() throws IOException {
        InputStream in = ResourceFinder.class.getResourceAsStream(path);
        // getResourceAsStream gives null when nothing is found, and that null is turned into a
        // FileNotFoundException that names the full path.
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }

    public String getResourceAsText() throws IOException {
        // try-with-resources closes the stream once the text is read.
        try (InputStream in = getResourceAsStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
