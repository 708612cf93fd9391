package oracle.adfmf.repository.plugin;

/**
 * Provides context necessary for version compatibility plugins to determine
 * if a target application revision is compatible with a requested revision.
 * 
 * @see VersionCompatibilityPlugin 
 */
public interface VersionCompatibilityContext {
    /**
     * Gets any compatibility expression associated with the context
     * 
     * @return the compatibility expression 
     */
    public String getCompatibilityExpression();
}
