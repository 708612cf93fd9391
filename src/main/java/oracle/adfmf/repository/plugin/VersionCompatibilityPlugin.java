package oracle.adfmf.repository.plugin;

import oracle.adfmf.repository.VersionLabelInfo;

/**
 * A {@code VersionCompatibilityPlugin} allows version negotiation between two
 * requested version labels to be performed.  In other words, the plugin enables 
 * compatibility checks between a potential source and destination revision pairs,
 * which allows alternative revisions to be loaded in the case of an unfulfilled,
 * exact request.  The {@link #isCompatible} method is passed
 * two {@link VersionLabelInfo} instances along with a {@link VersionCompatibilityContext}
 * instance which provide some context for the method.  This context is not guaranteed
 * to cover all possible situations, however it does provide access to the original
 * compatibility expression.
 * 
 * @see VersionCompatibilityContext
 * @see VersionLabelInfo
 */
public abstract class VersionCompatibilityPlugin {

    /**
     * Indicates the result of a {@code VersionCompatibilityPlugin.isCompatible} 
     * call. 
     */
    public enum CompatibilityResult {
        /** 
         * Indicates that the plugin has determined enough information to 
         * verify that the found application version is compatible with the 
         * requested version label.
         */
        OK,
        /** 
         * Indicates that the plugin has determined enough information to 
         * verify that the found application version is <em>not</em> compatible with the 
         * requested version label.
         */
        INCOMPATIBLE,
        /** 
         * Indicates that the plugin has not determined enough information to 
         * verify that the found application version is compatible with the 
         * requested version label.
         */        
        SKIP;
    }
    
    /**
     * Determines whether the provided requested application version is compatible
     * with the found application version.
     * 
     * @param context the context object which provides additional information about the compatibility expression.
     * @param found the current application version which was found.
     * @param requested version the requested application version.
     * @return the {@link CompatibilityResult} of comparing the requested application
     *         version with the found application version.
     */
    public abstract CompatibilityResult isCompatible(VersionCompatibilityContext context,
                                                     VersionLabelInfo found,
                                                     VersionLabelInfo requested);
}
