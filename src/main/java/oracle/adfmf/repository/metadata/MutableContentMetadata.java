package oracle.adfmf.repository.metadata;

import oracle.adfmf.repository.exception.UpdateException;

/**
 * A {@code MutableContentMetadata} allows modification of {@code ContentMetadata}
 * associated with a particular content resource.  
 * <p>
 * 
 * @see ContentMetadata
 */
public abstract class MutableContentMetadata extends ContentMetadata {
    
    /** Sets a metadata value for a particular resource and metadata key.
     * @param resourceName the name of the resource
     * @param key the target metadata key to modify
     * @param metadataValue the value to associate with the metadata key (e.g ‘LOCKED’ or ‘MUTABLE’)
     * @throws UpdateException if the metadata could not be updated
     */
    public abstract void setResourceMetadata(String resourceName, MetadataKey key, String metadataValue) throws UpdateException;    
}
