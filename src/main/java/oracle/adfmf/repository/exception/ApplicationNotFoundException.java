package oracle.adfmf.repository.exception;

/**
 * Thrown when an application id cannot be resolved to a content repository.
 */
public class ApplicationNotFoundException extends Exception {

    /**
     * Create a new {@code ApplicationNotFoundException}
     *
     * @param msg descriptive text
     */
    public ApplicationNotFoundException(String msg) {
        // The message is the only detail kept; this exception carries no cause.
        super(msg);
    }

    /**
     *  Serial version UID
     */
    private static final long serialVersionUID = 1L;
}
