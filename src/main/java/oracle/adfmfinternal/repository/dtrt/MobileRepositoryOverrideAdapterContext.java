/*
 * Resolves paths ending in .wsdl by finding a matching entry in a content repository, copying it
 * to a uniquely named temporary file and returning that file's URL. Other paths, and wsdl lookups
 * that find nothing or fail to copy, fall back to the parent class. The constructor builds a JNDI
 * connection context from the given connections path, and getConnectionContext returns it. The
 * repository is held only through a weak reference, so each wsdl lookup goes through _getRepos,
 * which throws IllegalStateException once the repository has been collected.
 */
package oracle.adfmfinternal.repository.dtrt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;

import oracle.adf.model.adapter.DTContext;
import oracle.adf.share.jndi.AdfInitialContext;
import oracle.adf.share.jndi.AdfJndiHelper;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.util.ResourceUtils;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * Adapter context implementation that supplies its own connection context
 * and resolves wsdl url lookups through a mobile content repository.
 */
public class MobileRepositoryOverrideAdapterContext extends DTContext {
    @Override
    public Context getConnectionContext() throws Exception {
        return _context;
    }

    @Override
    public URL getURL(String path) {
        // Only paths ending in .wsdl are looked up in the repository; a null path goes straight to
        // the parent lookup.
        if (path != null && path.endsWith(".wsdl")) {
            ContentRepository repos = _getRepos();
            Collection<String> listing = repos.getResourceListing();
            String wsdl = null;
            // The match is by suffix and the first hit wins, so when several entries end with the
            // requested path, listing order decides which one is copied.
            for (String s : listing) {
                if (s.endsWith(path)) {
                    wsdl = s;
                    break;
                }
            }
            
            if (wsdl != null) {
                // Copy the wsdl from the repository into a temporary file.
                Resource wsdlResource = repos.getResource(wsdl);
                
                // The copy goes into a subdirectory of the servlet temp directory; mkdir does
                // nothing harmful when the directory already exists.
                File tmp = 
                    RepositoryInternalUtils.getTempDirectory(
                        RepositoryInternalUtils.getServletContext());
                File wsdlDir = new File(tmp, "mobile-repository-wsdl-cache");
                wsdlDir.mkdir();
                // A random 12-character name gives each lookup its own file, so repeated lookups
                // of the same wsdl do not write over earlier copies.
                String uniqueFileName = 
                    RepositoryInternalUtils.createRandomString(12) + ".wsdl";
                File wsdlFile = new File(wsdlDir, uniqueFileName);

                try {
                    FileOutputStream fos = 
                        new FileOutputStream(wsdlFile);
                    ResourceUtils.copy(wsdlResource.getInputStream(),
                                       fos);
                                        
                    // The URL points at the temporary copy, not at the repository entry.
                    return wsdlFile.toURI().toURL();
                } catch (IOException ioe) {
                    // On a copy failure the error is only logged, and control falls through to the
                    // parent lookup.
                    _LOGGER.log(Level.SEVERE, 
                                ioe.getMessage(), 
                                ioe);
                }
            }
        }
        
        return super.getURL(path);        
    }

    /**
     * The JNDI environment names the ADF initial context factory, uses connectionsPath as the
     * provider URL and selects an MDS backing store for documents.
     */
    public MobileRepositoryOverrideAdapterContext(String connectionsPath, 
                                                  ContentRepository repos) {
        AdfInitialContext context = null;
        Hashtable props = new Hashtable(7);

        props.put(Context.INITIAL_CONTEXT_FACTORY,
                  "oracle.adf.share.jndi.InitialContextFactoryImpl");
        props.put(Context.PROVIDER_URL, connectionsPath);
        props.put("oracle.adf.share.jndi.documentstore",
                  "oracle.adf.share.jndi.MDSBackingStore");

        try {
            context = 
                    AdfInitialContext.newAdfInitialContext(props, AdfJndiHelper.class);
        } catch (NamingException ne) {
            _LOGGER.log(Level.SEVERE, ne.getMessage(), ne);
        }
        
        _context = (Context) context;
        // The weak reference means this context does not keep the repository alive.
        _reposRef = new WeakReference<ContentRepository>(repos);
    }
    
    private ContentRepository _getRepos() {
        ContentRepository repos = _reposRef.get();
        if (repos == null) {
            throw new IllegalStateException(
                "The content repository no longer exists.");
        }

        return repos;
    }
    
    private final Context _context;
    private final WeakReference<ContentRepository> _reposRef;
    
    private static final Logger _LOGGER =
        Logger.getLogger(MobileRepositoryOverrideAdapterContext.class.getName());
}
