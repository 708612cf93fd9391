/*
 * Lists the MDS sandbox names visible in a repository namespace and checks whether a given name is
 * among them. acceptSandbox calls listSandboxes, which gets a SandboxHelper for the MDS instance
 * held by the ADF context and asks it for sandboxes matching the string from
 * getSandboxFilterString. Subclasses may override that method to change which sandboxes are
 * listed.
 */
package oracle.adfmf.repository.mds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.ADFContext;
import oracle.mds.core.MDSInstance;
import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.naming.Namespace;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.sandbox.SandboxHelper;
import oracle.mds.sandbox.SandboxInfo;
import oracle.mds.sandbox.SandboxNotSupportedException;

/**
 * MDS-related utilities and services.
 */
public class MdsSandboxService {
    public MdsSandboxService() {
        super();
    }

    /**
     * Both return paths give an unmodifiable list, and the names keep the order in which the
     * helper returned the sandboxes.
     */
    public List<String> listSandboxes(ADFContext adfContext, Namespace repositoryNamespace) throws InvalidNamespaceException, SandboxNotSupportedException, MDSIOException{
        final SandboxHelper helper = SandboxHelper.get((MDSInstance)adfContext.getMDSInstanceAsObject());
        final String sandboxFilter = getSandboxFilterString(adfContext);
        final List<SandboxInfo> sandboxes = helper.listSandboxes(sandboxFilter, repositoryNamespace);
        if (sandboxes.isEmpty()) {
            return Collections.emptyList();
        }
        final ArrayList<String> sandboxNames = new ArrayList<String>(sandboxes.size());
        for (SandboxInfo si : sandboxes) {
            sandboxNames.add(si.getName());
        }
        return Collections.unmodifiableList(sandboxNames);
    }

    public boolean acceptSandbox(ADFContext adfContext, Namespace repositoryNamespace, String sandboxName) {
        try {
            List<String> sandboxNames = listSandboxes(adfContext, repositoryNamespace);
            return sandboxNames.contains(sandboxName);
        }
        catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }        
    }
    
    /**
     * The default filter is passed unchanged to the helper; adfContext is not used here but is
     * available to overrides.
     */
    protected String getSandboxFilterString(ADFContext adfContext) {
        return "%";
    }
    
    private static final Logger _LOGGER = Logger.getLogger(MdsSandboxService.class.getName());
}
