/*
 * Base servlet for content repository requests. At init it loads request interceptors through
 * ServiceLoader and builds a version compatibility plugin. Each GET runs inside an ADFContextTask
 * that creates a new ADF context and hands the request to the subclass's processRequest; any
 * exception reaching handleException is logged and answered with a 500 response. initRequest and
 * setupSandboxService are protected helpers that send an error response themselves and return
 * false on failure, so a caller can stop there. The other helpers build version objects and read
 * parameters, treating empty strings as absent.
 */
package oracle.adfmfinternal.repository.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.http.MobileRequestContext;
import oracle.adfmf.repository.http.MobileRequestInterceptor;
import oracle.adfmf.repository.plugin.DefaultVersionCompatibilityPlugin;
import oracle.adfmf.repository.plugin.VersionCompatibilityContext;
import oracle.adfmf.repository.plugin.VersionCompatibilityPlugin;
import oracle.adfmf.repository.plugin.service.SandboxService;
import oracle.adfmfinternal.repository.util.ADFContextTask;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

abstract public class AbstractContentRepositoryServlet extends HttpServlet {

    /**
     * Subclasses handle the request here; context and session arrive as ADFContextTask passes them
     * to performTask.
     */
    protected abstract void
    processRequest(Object context, 
                   Object session,
                   HttpServletRequest request, 
                   HttpServletResponse response) throws IOException;

    @Override
    public void init() {
        // Interceptors are found once at init through the ServiceLoader and kept in a list, which
        // concurrent requests can iterate safely, unlike the loader itself.
        List<MobileRequestInterceptor> intercepts = new ArrayList<MobileRequestInterceptor>();
        ServiceLoader.load(MobileRequestInterceptor.class).forEach(intercepts::add);
        _intercepts = intercepts;
        // The default plugin is handed to a utility that returns the plugin to use, and the result
        // is kept for all requests.
        _versionCompatibilityPlugin = 
                RepositoryInternalUtils.createVersionCompatibilityPlugin(
                    createDefaultVersionCompatibilityPlugin());
    }

    /**
     * Being final, GET handling is changed only through processRequest and createAdfContext.
     */
    protected final void doGet(final HttpServletRequest request, 
                               final HttpServletResponse response) throws IOException {
        new ADFContextTask() {
            @Override
            protected ADFContext createADFContext(Object context, 
                                                  Object session, 
                                                  Object req, Object resp) {
                // Goes through the overridable createAdfContext so a subclass can supply its own
                // ADF context.
                return 
                        AbstractContentRepositoryServlet.this.createAdfContext((HttpServletRequest)req,
                                                       (HttpServletResponse)resp);
            }

            @Override
            protected void performTask(Object context,
                                       Object session,
                                       Object req, Object resp) throws IOException {
                AbstractContentRepositoryServlet.this.processRequest(context,
                                             session,
                                             (HttpServletRequest)req, 
                                             (HttpServletResponse)resp);
            }

            @Override
            protected void handleException(Exception ex) {
                // A null message becomes "Unknown Error" so both the log entry and the error
                // response carry text.
                String eMsg = ex.getMessage();

                eMsg = eMsg != null ? eMsg : "Unknown Error";
                _LOGGER.log(Level.SEVERE, eMsg, ex);
                try {
                    // The exception message is sent to the client in the 500 response; an
                    // IOException while sending is only logged.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                       eMsg);

                } catch (IOException ioex) {
                    _LOGGER.log(Level.SEVERE, eMsg, ioex);
                }
            }
        }.setReuseExistingContext(false).run(getServletContext(), null, request, response);
    }
    
    protected ADFContext createAdfContext(HttpServletRequest request, 
                                          HttpServletResponse response) {
        return 
                ADFContext.initADFContext(getServletContext(), null, request, response);
    }

    protected boolean initRequest(HttpServletRequest request, 
                                  HttpServletResponse response) throws IOException {
        final ADFContext adfContext = ADFContext.getCurrent();
        // The faces flag is changed only when the context has an environment.
        if (adfContext.hasEnvironment()) {
            adfContext.getEnvironment().setFacesEnvironment(false);
        }

        runInterceptors(request);
        // The base version always returns true; an override can return false to stop the request.
        return true;
    }

    protected boolean setupSandboxService(String environment,
                                          SandboxService sandboxService,
                                          HttpServletResponse response) throws IOException {
                
        // If the repository doesn't support sandboxes then let the client
        // know their request can not be fulfilled.
        if (sandboxService == null) {
            // A false return means an error response has already been sent.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                               "The repository does not support sandbox operations.");
            return false;
        }

        // A null environment enters no sandbox and is still accepted, returning true.
        if (environment != null) {
            try {
                sandboxService.enterSandbox(environment);
            } catch (SandboxService.SandboxAccessException sae) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                                   sae.getMessage());
                return false;
            } catch (SandboxService.SandboxException se) {
                String msg = se.getMessage();
                _LOGGER.log(Level.SEVERE, msg, se);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                   msg);
                return false;
            }
        }
        
        return true;
    }


    protected void runInterceptors(HttpServletRequest request) {
        // The request context is built only when at least one interceptor exists, and every
        // interceptor then gets the same context object, in the order ServiceLoader found them.
        if (_intercepts.iterator().hasNext()) {
            MobileRequestContext mrContext =
                new MobileRequestContextImpl(getServletContext(), request, 
                                             ADFContext.getCurrent());

            for (MobileRequestInterceptor interceptor : _intercepts) {
                interceptor.intercept(mrContext);
            }
        }
    }
    
    /**
     * <p>
     * Create the default compatibility plugin used by this Servlet.
     * </p>
     * @return <code>VersionCompatibilityPlugin</code>.
     */
    protected VersionCompatibilityPlugin createDefaultVersionCompatibilityPlugin() {
        return new DefaultVersionCompatibilityPlugin();
    }
    
    /**
     * <p>
     * Return the <code>VersionCompatibilityPlugin</code> used to evaluate 
     * version compatibility.
     * </p>
     * @return <code>VersionCompatibilityPlugin</code>.
     */
    protected VersionCompatibilityPlugin getVersionCompatibilityPlugin() {
        return _versionCompatibilityPlugin;
    }
    
    /**
     * Create a <code>VersionCompatibilityContext</code> that returns the
     * given compatibility expression.
     * @param versionCompatibilityExpression compatibility expression.
     * @return <code>VersionCompatibilityContext</code>.
     */
    protected VersionCompatibilityContext  createVersionCompatibilityContext(final String versionCompatibilityExpression) {
        // The anonymous context captures the expression as given, null included.
        VersionCompatibilityContext versionCompatibilityContext = 
            new VersionCompatibilityContext() {
                @Override
                public String getCompatibilityExpression() {
                    return versionCompatibilityExpression;
                }
            };
        return versionCompatibilityContext;
    }
       
    /**
     * <p>
     * Create a <code>VersionLabelInfo</code> based on a single String applicationVersion
     * attribute.
     * </p>
     * @param applicationVersion application version.
     * @return <code>VersionLabelInfo</code>.
     */
    protected VersionLabelInfo createApplicationVersionInfo(final String applicationVersion) {
        // Only the application version is set: label, compatibility expression, customization
        // version and description return null, and the timestamp is 0.
        VersionLabelInfo versionLabelInfo = new VersionLabelInfo() {
    
            public String getVersionLabel() {
                return null;
            }
    
            public String getApplicationVersion() {
                return applicationVersion;
            }
    
            public String getVersionCompatibilityExpression() {
                return null;
            }
    
            public String getCustomizationVersion() {
                return null;
            }
    
            public String getDescription() {
                return null;
            }
    
            public long getTimestamp() {
                return 0;
            }
        };
        return versionLabelInfo;
    }

    /**
     * An empty parameter counts as missing, so both "?env=" and a request with no env parameter
     * give null.
     */
    String __safeGet(HttpServletRequest request, String param) {
        String ret = request.getParameter(param);
        if ( "".equals(ret) )
            ret = null;
        return ret;
    }

    /**
     * Volatile so the values written in init are visible to request threads; transient because
     * HttpServlet is Serializable and init builds these again.
     */
    private transient volatile List<MobileRequestInterceptor> _intercepts;
    private transient volatile VersionCompatibilityPlugin _versionCompatibilityPlugin;
    private static final Logger _LOGGER = Logger.getLogger(AbstractContentRepositoryServlet.class.getName());
    private static final long serialVersionUID = -3006959299840057699L;
}
