/*
 * Decides whether a found application version may stand in for a requested one, returning OK or
 * SKIP and never INCOMPATIBLE. A compatibility expression from the context takes precedence: the
 * whole requested version must match it. Otherwise the decision is delegated to
 * RepositoryInternalUtils, which compares the found version with a prefix derived from the
 * requested version.
 */
package oracle.adfmf.repository.plugin;

import java.util.regex.Pattern;

import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * A {@code VersionCompatibilityPlugin} that produces the default behavior used by
 * the content repository.
 *
 */
public class DefaultVersionCompatibilityPlugin extends VersionCompatibilityPlugin {

    @Override
    public CompatibilityResult isCompatible(VersionCompatibilityContext context,
                                            VersionLabelInfo found,
                                            VersionLabelInfo requested) {
        
        //If the context has a custom compatibility expression, it should always
        //be used.
        final String regEx = context.getCompatibilityExpression();
        // A null expression, or the literal text "null", falls through to prefix matching; for
        // example, the expression 1\.2\..* gives OK for requested 1.2.7 and SKIP for 1.3.0,
        // whatever the found version is.
        if (regEx != null && !regEx.equals("null")) {
            final Pattern pattern = Pattern.compile(regEx);
                             
            if (pattern != null) {
                if (!pattern.matcher(requested.getApplicationVersion()).matches()) {
                    return CompatibilityResult.SKIP;
                }
                else {
                    return CompatibilityResult.OK;
                }
            }
        }        
        
        final String versionPrefix = 
            RepositoryInternalUtils.getApplicationVersionPrefix(requested.getApplicationVersion());
        boolean isCompatible = RepositoryInternalUtils.matchesApplicationVersion(found.getApplicationVersion(), 
                                                                                 versionPrefix, 
                                                                                 requested.getApplicationVersion());

        return isCompatible ? CompatibilityResult.OK : CompatibilityResult.SKIP;
    }
}
