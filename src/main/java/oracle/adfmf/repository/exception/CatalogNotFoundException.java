package oracle.adfmf.repository.exception;

/**
 * Thrown when a specified Catalog cannot be found.
 */
public class CatalogNotFoundException extends Exception {
    
    /**
     * Create a new {@code CatalogNotFoundException}
     *  
     * @param msg descriptive text
     */
    public CatalogNotFoundException(String msg) {
        // Carries only a message, with no cause.
        super(msg);
    }

    /**
     *  Serial version UID
     */    
    private static final long serialVersionUID = 7850758023040147421L;
}
