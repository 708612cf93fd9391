package oracle.adfmf.repository.exception;

/**
 * Exception thrown when the application has no available content.  This may 
 * occur if {@code getCatalog} is called before a catalog is 
 * {@link oracle.adfmf.repository.event.CatalogEvent.Type#PUBLISHED} or
 * {@link oracle.adfmf.repository.event.CatalogEvent.Type#IMPORTED}.
 * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider#createContentRepository
 */
public class NoContentAvailableException extends Exception {
    
    /**
     * Create a {@code NoContentAvailableException}
     *  
     * @param msg descriptive text
     */
    public NoContentAvailableException(String msg) {
        // Message-only constructor. The thrown exception records no underlying cause.
        super(msg);
    }

    /**
     *  Serial version UID
     */    
    private static final long serialVersionUID = 6085413904192242367L;
}
