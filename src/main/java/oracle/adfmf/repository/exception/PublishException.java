package oracle.adfmf.repository.exception;

/**
 * Thrown when publishing content, or the publish step of an import, fails.
 */
public class PublishException extends Exception {

    /**
     * Create a new {@code PublishException}
     *
     * @param msg descriptive text
     */
    public PublishException(String msg) {
        // For failures with no underlying exception; getCause then returns null.
        super(msg);
    }

    /**
     * Create a new {@code PublishException}
     *
     * @param msg descriptive text
     * @param cause the underlying failure
     */
    public PublishException(String msg, Throwable cause) {
        // Keeps the failure that stopped the publish, so its stack trace stays reachable.
        super(msg, cause);
    }

    /**
     *  Serial version UID
     */
    private static final long serialVersionUID = 1L;
}
