package oracle.adfmf.repository.metadata;

/**
 * The {@code ContentMetadata} class provides access to metadata properties of
 * content resources stored in the repository.  It is useful in situations where
 * the runtime will need to know information about the resource content or its
 * provenance.
 */
public abstract class ContentMetadata {
    /**
     * Represents the {@code ContentMetadata} keys reserved by the base class.
     * <br/>
     * {@code OPERATION_MODE} represents the capability of modifying or
     * even removing a resource from inspection at runtime.  The metadata value
     * should be either ‘LOCKED’ or ‘MUTABLE’.
     * <p>
     * {@code LOCKED}
     * <p>
     * {@code MUTABLE}
     * <p>
     * 
     */
    public static enum Metadata implements MetadataKey {
        /**
         * {@code OPERATION_MODE}
         */
        OPERATION_MODE;
        
        /** Returns the name of the key
         * 
         * @return the {@code MetadataKey} name
         */
        @Override
        public String getName() {
            // The key name is the enum constant's name, so renaming the constant changes the
            // stored key "OPERATION_MODE".
            return name();
        }
    }    

    /**
     * Implemented by enumerations associated with {@code ContentMetadata} subclasses.
     * @see ContentMetadata.Metadata
     */
    public static interface MetadataKey {
        /** Return the name associated with the {@code Metadata} key.
         * 
         * @return the name of the {@code Metadata} key.
         */
        public String getName();        
    }
    
    /** Return the metadata value for the specified resource or the empty
     * string if not present.
     * <p>
     * @return the lookup value or the empty string if not present 
     */
    public abstract String getResourceMetadata(String resourceName, MetadataKey key);
}
