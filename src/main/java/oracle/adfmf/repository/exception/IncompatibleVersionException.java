package oracle.adfmf.repository.exception;

/**
 * Thrown when a version incompatibility is detected.  This issue could appear
 * when a content repository is used with a version that cannot be verified
 * as compatible with the repository version label itself.  
 */
public class IncompatibleVersionException extends Exception {

    /**
     * Create a {@code IncompatibleVersionException}
     *  
     * @param message descriptive text
     */
    public IncompatibleVersionException(String message) {
        // Carries only a descriptive message. Callers wrapping another exception lose its cause.
        super(message);
    }

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 9165557954749928641L;
}
