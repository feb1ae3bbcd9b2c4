package oracle.upgrade.commons.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.upgrade.commons.context.Constants;

/**
 * The texts of the program, read from the English text bundle. txt gives the text shown to the
 * user and entxt the English one written to the logs; only English texts are shipped, so both
 * read the same bundle.
 */
public final class Language implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Language INSTANCE = new Language();
    private final Properties texts = new Properties();

    private Language() {
        try (InputStream in = Language.class.getResourceAsStream(Constants.COMMON_LANG_TEXT + ".properties")) {
            texts.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException(Constants.COMMON_LANG_TEXT, e);
        }
    }

    /**
     * Objects that keep the Language (such as the saved Settings) get the one instance back.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String txt(String key, Object... args) {
        return entxt(key, args);
    }

    /**
     * A key missing from the bundle gives the key and its values, so no message is lost.
     */
    public String entxt(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            StringBuilder sb = new StringBuilder(key);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
        return MessageFormat.format(text, args);
    }
}
