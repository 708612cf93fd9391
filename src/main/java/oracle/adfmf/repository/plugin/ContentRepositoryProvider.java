package oracle.adfmf.repository.plugin;

import java.util.Collection;
import java.util.EventObject;

import javax.servlet.ServletContext;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.event.CatalogEvent;
import oracle.adfmf.repository.event.ContentRepositoryEventListener;
import oracle.adfmf.repository.event.RepositoryEvent;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmfinternal.repository.util.FileAccessMonitor;
import oracle.bali.xml.share.WeakListenerManager;

/**
 * The {@code ContentRepositoryProvider} provides the basic services necessary
 * to create and manage ADF Mobile {@link ContentRepository} instances.
 * <p>
 * Some important design considerations relating to the implementation of
 * a {@code ContentRepositoryProvider} and the responsibility it carries are as follows:
 * <ol>
 * <li>{@link ContentRepository} instances should <em>always</em> be cached by the provider</li>
 * <li>serious problems may occur if the same request for the same application is serviced with 
 * two separate containers due to concurrency (only one should ever exist)</li>
 * <li>the provider should know if a {@link RepositoryEvent.Type#CREATED} event should be fired
 * <br/>since it is involved in the creation service itself</li>
 * </ol>
 * 
 * @see CatalogEvent
 * @see RepositoryEvent
 * @see ContentRepositoryEventListener
 */
public abstract class ContentRepositoryProvider {
    /**
     * Attempts to create or open a content source, returning a corresponding
     * {@link ContentRepository} instance.  The provider should throw the corresponding
     * exception if the application string cannot be resolved to an actual 
     * application or if the application exists but no container can be created.
     * 
     * @param applicationId the {@link String} identifier for the application
     * @return the associated {@link ContentRepository}
     * @throws ApplicationNotFoundException if the application is cannot be found or the application id is null.
     */
    public abstract ContentRepository	getContentRepository(String applicationId) throws ApplicationNotFoundException;
    
    /**
     * Create a brand new repository and import its contents.  The actual process of opening
     * the import source is left to the implementation.  The implementation is
     * responsible for creating the necessary internal structures to
     * associate the extracted content with the application.
     * 
     * @param applicationId a {@link String} identifier for the application.
     * @param importOptions the options for the import
     * @return the imported {@link ContentRepository}
     * @throws UpdateException if the provided application identifier is null
     * @throws PublishException if the provided application identifier is 
     * not unique.
     */
    public abstract ContentRepository createContentRepository(String applicationId, ImportOptions importOptions) throws UpdateException, PublishException;

    /**
     * Gets all package ids that are available to the service provider.
     * 
     * @return a collection consisting of all the packages that are accessible, or
     * {@code null} if this is unknown or unavailable
     */
    public abstract Collection<String>  getApplications();
    
    /**
     * Gets the implementation of the specified service type, or 
     * {@code null} if not supported.
     * 
     * @return the implementation of the specified service type, or
     * {@code null} if not supported.
     */
    public <T> T getService(Class<T> serviceClass) {
        // By default no services are offered. Subclasses override this to return a T for the
        // classes they support.
        return null;
    }
    
    /**
     * Performs the provider initialization.  The base class ensures basic infrastructure
     * initialization and delegates to the implementing class for the rest.
     */
    public final void init(ServletContext sc) {
        //prepare the file access monitor
        FileAccessMonitor.getInstance(sc);  
        // The file access monitor is set up for this servlet context before the subclass runs, so
        // initImpl can rely on it.
        initImpl(sc);
    }

    /**
     * Perform any resource clean up required.
     */
    public final void destroy(ServletContext sc) {
        // This provider is detached from the monitor first, then the subclass cleans up. Because
        // the method is final, subclasses cannot change this order.
        FileAccessMonitor.getInstance(sc).destroy(this);
        destroyImpl();
    }
    
    /**
     * Attaches a listener to be notified on {@link ContentRepository} events,
     * such as {@link CatalogEvent} or {@link RepositoryEvent}.
     * 
     * @param listener the listener to attach
     */
    public void attachListener(ContentRepositoryEventListener listener) {
        // Listeners are held weakly, so a caller must keep its own reference or the listener may
        // be collected and stop getting events.
        _listenerManager.addListener(listener);
    };
    
    /**
     * Detaches a previously attached listener or does nothing.
     * @param listener the listener to detach
     */
    public void detachListener(ContentRepositoryEventListener listener) {
        // Removing a listener that was never attached has no effect.
        _listenerManager.removeListener(listener);
    };
    
    /**
     * The default implementation does nothing; {@link ContentRepositoryProvider} implementations
     * may override this method.
     */
    protected void initImpl(ServletContext sc) {
        ;
    }

    /**
     * The default implementation does nothing; {@link ContentRepositoryProvider} implementations
     * may override this method.
     */    
    protected void destroyImpl() {
        ;
    }

    /**
     * Protected constructor to be called by subclasses.
     * 
     * @param repositoryType the type of repository
     */
    protected ContentRepositoryProvider(String repositoryType) {
        _repositoryType = repositoryType;
    }

    /**
     * Fires a {@link RepositoryEvent} to any listeners.
     * 
     * @param repos the {@link ContentRepository} to fire an event for
     * @param type  the type of event to fire
     */
    protected final void fireRepositoryEvent(ContentRepository repos, RepositoryEvent.Type type) {
        // Events are built here with this provider's repository as the source, so listeners can
        // get it back through getContentRepository.
        RepositoryEvent event = new RepositoryEvent(repos, type);
        __fireEvent(event);
    }
    
    /** 
     * Fires an {@link EventObject} to any listeners.
     * <p>
     * <b>Important Note: </b> The implementation of this method will 
     * <em>not</em> verify
     * that the event type is acceptable for this repository.
     * 
     * @param event the {@link EventObject} to be delivered to listeners
     */
    public final void __fireEvent(EventObject event) {
        // Delivers any event to every live listener. The manager ignores events that are neither
        // CatalogEvent nor RepositoryEvent.
        _listenerManager.notifyListeners(event);
    }
    
    
    private final class ContentRepositoryListenerManager extends WeakListenerManager {
        private ContentRepositoryListenerManager() {
            super("Content Repository Listener Manager");
        }
        
        /**
         * Each listener is cast without a check. This holds because only
         * ContentRepositoryEventListener instances can be added through attachListener.
         */
        protected void notifyListenerImpl(Object listener, 
                                          Object event,
                                          Object deliveryHint) {
            ContentRepositoryEventListener ceListener = (ContentRepositoryEventListener)listener;

            // Events of other types are ignored
            if (event instanceof CatalogEvent) {
                ceListener.handleCatalogChange((CatalogEvent)event);
            } else if (event instanceof RepositoryEvent) {
                ceListener.handleRepositoriesChanged((RepositoryEvent)event);
            }
        }
    };
    
    private final ContentRepositoryListenerManager _listenerManager = new ContentRepositoryListenerManager();
    /**
     * The type is stored here but not read anywhere in this class.
     */
    private final String _repositoryType;
}
