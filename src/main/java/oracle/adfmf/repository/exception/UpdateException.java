package oracle.adfmf.repository.exception;

/**
 * Thrown when content of a repository cannot be updated.
 */
public class UpdateException extends Exception {

    /**
     * Create a new {@code UpdateException}
     *
     * @param msg descriptive text
     */
    public UpdateException(String msg) {
        // For failures found by the repository itself, with no cause to chain.
        super(msg);
    }

    /**
     * Create a new {@code UpdateException}
     *
     * @param msg descriptive text
     * @param cause the underlying failure
     */
    public UpdateException(String msg, Throwable cause) {
        // Chains the underlying failure, so callers can walk getCause to its root.
        super(msg, cause);
    }

    /**
     *  Serial version UID
     */
    private static final long serialVersionUID = 1L;
}
