package oracle.adfmf.repository.event;

import java.util.EventListener;

/**
 * The {@code ContentRepositoryEventListener} class may be extended to create
 * listeners for {@link CatalogEvent}s and {@link RepositoryEvent}s.
 * 
 * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider#attachListener
 * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider#detachListener
 * 
 */
public class ContentRepositoryEventListener implements EventListener {
    
    /** Notifies the listener of repository changes via {@link RepositoryEvent} 
     */
    public void handleRepositoriesChanged(RepositoryEvent event) {
        //Do nothing.
    }

    /** Notifies the listener of repository content changes via {@link CatalogEvent} 
     */
    public void handleCatalogChange(CatalogEvent event) {
        //Do nothing.
    }
}
