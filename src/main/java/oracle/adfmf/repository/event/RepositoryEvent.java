package oracle.adfmf.repository.event;

import java.util.EventObject;

import oracle.adfmf.repository.ContentRepository;

/**
 * A {@code RepositoryEvent} denotes a change in the repository of the current
 * mobile application.  It does not describe changes within repository content.
 * For post-import content changes, see {@link CatalogEvent}
 * 
 * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider#attachListener
 * 
 */
public final class RepositoryEvent extends EventObject {
    
    /**
     * The type of supported events
     */
    public static enum Type {
        /** Indicates that a {@link oracle.adfmf.repository.ContentRepository} has been created.
         */
        CREATED
    };
        
    /**
     * Get the  {@link ContentRepository} associated with this event.
     * 
     * @return the  {@link ContentRepository} associated with this event
     */
    public ContentRepository getContentRepository() {
        // The source is always the repository given to the constructor, so this cast is safe by
        // construction.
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
        // Read from the repository at call time and not captured when the event was created.
        return getContentRepository().getApplicationId();
    }
    
    /**
     * Return the {@link RepositoryEvent.Type} associated with the event.
     * 
     * @return {@link RepositoryEvent.Type}
     */
    public RepositoryEvent.Type getEventType() {
        return _type;
    }

    /**
     * EventObject rejects a null source, so the repository must be non-null.
     */
    public RepositoryEvent(ContentRepository repos, RepositoryEvent.Type type) {
        super(repos);
        _type = type;
    }
    
    private final RepositoryEvent.Type _type;

    /**
     *  Serial version UID
     */
    private static final long serialVersionUID = -1966666057679429796L;
}
