package oracle.adfmf.repository.event;

import java.util.EventObject;

import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;

/**
 * A CatalogEvent denotes a change in the content of a catalog and allows access
 * to the catalog associated with the event (if available).
 * 
 * @see oracle.adfmf.repository.ContentRepository#getCatalog(String)
 */
public final class CatalogEvent extends EventObject{
    /**
     * The type of supported events
     */
    public static enum Type {
        /**
         * Indicates that a new catalog has been committed.
         */
        COMMITTED, 
        
        /**
         * Indicates that a new catalog has been imported.
         */        
        IMPORTED,
        
        /** 
         * Indicates that a new catalog has been published.
         */        
        PUBLISHED,
                
        /** 
         * Indicates that a new catalog has been received from 
         * a remote system, but has not been activated.
         */
        REMOTE,
        
        /** 
         * Indicates that a published catalog version has been deactivated and
         * is no longer available to application clients.
         */
        DEACTIVATED,
        
        /** 
         * Indicates that a catalog has been activated
         */
        ACTIVATED
    };

    
    /**
     * Return the associated {@link ContentRepository}
     * 
     * @return the associated {@link ContentRepository}
     */
    public ContentRepository getContentRepository() {
        // The source is always the repository passed to the constructor, so this cast cannot fail.
        return (ContentRepository)getSource();
    }

    /**
     * Return the application id associated with the event source, or 
     * {@code null} if unknown or unavailable.
     * 
     * @return the application id associated with the event source, or 
     * {@code null} if unknown or unavailable.
     * @see ContentRepository#getApplicationId()
     */
    public String getApplicationId() {
        // Not stored in the event; it is read from the repository on each call, so it reflects the
        // repository's current value.
        return getContentRepository().getApplicationId();
    }

    /**
     * Return the version label associated with the native event
     *  
     * @return {@link String} version label associated with the
     * native event
     */
    public String getVersionLabel() {
        return _versionLabel;
    }
    
    /** 
     * Return the associated {@link Catalog}, if available.
     * 
     * @return the associated {@link Catalog}, if available.
     * @throws oracle.adfmf.repository.exception.CatalogNotFoundException
     * @throws oracle.adfmf.repository.exception.NoContentAvailableException
     * @throws oracle.adfmf.repository.exception.IncompatibleVersionException
     */
    public Catalog getCatalog() throws CatalogNotFoundException, 
                                       NoContentAvailableException, 
                                       IncompatibleVersionException { 

        // A COMMITTED event comes before publication, so there is no catalog to fetch yet; this
        // throws an unchecked exception instead of trying the lookup.
        if (Type.COMMITTED.equals(_type)) {
            throw new IllegalStateException("Cannot get catalog before it is published.");
        }
        
        // Looks the catalog up again by version label on every call. Any of the declared checked
        // exceptions come from the repository lookup.
        return getContentRepository().getCatalog(_versionLabel);
    }
    
    /**
     * Return the {@link CatalogEvent.Type} associated with the native event
     * event.  This may be used to determine the situation under which
     * the catalog change occurred.
     * 
     * @return {@link CatalogEvent.Type} associated with the native event
     */
    public CatalogEvent.Type getEventType() {
        return _type;
    }
    
    /**
     * The repository becomes the event source, so it must be non-null; EventObject rejects a null
     * source.
     */
    public CatalogEvent(ContentRepository repos, String versionLabel, CatalogEvent.Type type) {
        super(repos);
        _versionLabel = versionLabel;
        _type = type;
    }
    
    private final String _versionLabel;
    private final CatalogEvent.Type _type;

    /**
     *  Serial version UID
     */
    private static final long serialVersionUID = -1966666057679429796L;
}
