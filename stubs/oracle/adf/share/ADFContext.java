// Stand-in for the framework's per-thread context: environment, application scope and store session.
package oracle.adf.share;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import oracle.adf.share.mds.SessionOptionsFactory;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.SessionOptions;
import oracle.mds.sandbox.SandboxUsage;
import oracle.mds.versioning.VersionContext;

/**
 * The thread's current context. A context made for a servlet context has an environment and
 * shares that servlet context's application scope; the default one has neither. The store
 * session is made on first use from the store folder named by the system property mds.store.dir.
 */
public class ADFContext
{
  /**
   * The thread's current context, else a default one without environment.
   */
  public static ADFContext getCurrent()
  {
    ADFContext context = _CURRENT.get();
    if (context == null)
    {
      context = new ADFContext(null);
      _CURRENT.set(context);
    }
    return context;
  }

  /**
   * Makes a context for the servlet context and installs it as the thread's current one.
   */
  public static ADFContext initADFContext(Object servletContext, Object session, Object request, Object response)
  {
    ADFContext context =
      new ADFContext(servletContext instanceof ServletContext ? (ServletContext) servletContext : null);
    _CURRENT.set(context);
    return context;
  }

  /**
   * Releases the current context's session and installs the previous context again.
   */
  public static void resetADFContext(ADFContext previous)
  {
    ADFContext current = _CURRENT.get();
    if (current != null && current != previous)
      current.releaseMDSSession();

    _CURRENT.set(previous);
  }

  public boolean hasEnvironment()
  {
    return _environment != null;
  }

  public Environment getEnvironment()
  {
    return _environment;
  }

  /**
   * One map per servlet context, shared by all its contexts; contexts without environment share
   * one map.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getApplicationScope()
  {
    if (_environment == null)
      return _NO_ENVIRONMENT_SCOPE;

    ServletContext sc = _environment.getServletContext();
    synchronized (sc)
    {
      Map<String, Object> scope = (Map<String, Object>) sc.getAttribute(_SCOPE_KEY);
      if (scope == null)
      {
        scope = new ConcurrentHashMap<String, Object>();
        sc.setAttribute(_SCOPE_KEY, scope);
      }
      return scope;
    }
  }

  public ADFConfig getADFConfig()
  {
    return ADFConfig.__getInstance();
  }

  public Object getMDSInstanceAsObject()
  {
    String dir = System.getProperty("mds.store.dir");
    if (dir == null)
      dir = new File(System.getProperty("java.io.tmpdir"), "mds-store").getPath();

    return MDSInstance.__get(new File(dir));
  }

  /**
   * The context's store session, made on first use. Its options pass through the factory set
   * with ConfigUtils, then get the sandbox set for this context once the sandbox factory is in
   * force.
   */
  public synchronized Object getMDSSessionAsObject()
  {
    if (_mdsSession == null)
    {
      SessionOptions options = SessionOptions.__defaultOptions();
      if (_sessionOptionsFactory != null)
        options = _sessionOptionsFactory.createSessionOptions(options);

      if (_sandboxFactory && _sandboxName != null)
      {
        options = new SessionOptions(options.getIsolationLevel(), options.getLocale(), options.getCustConfig(),
                                     new VersionContext(null, new SandboxUsage(_sandboxName)), null,
                                     options.getCustomizationPolicy());
      }

      _mdsSession = ((MDSInstance) getMDSInstanceAsObject()).createSession(options, null);
    }
    return _mdsSession;
  }

  public synchronized boolean hasMDSSession()
  {
    return _mdsSession != null;
  }

  /**
   * Drops the session with any change it has not flushed.
   */
  public synchronized void releaseMDSSession()
  {
    _mdsSession = null;
  }

  /**
   * Used by ConfigUtils: the factory the options of this context's next session pass through.
   */
  public void __setSessionOptionsFactory(SessionOptionsFactory factory)
  {
    _sessionOptionsFactory = factory;
  }

  /**
   * Used by the sandbox configuration: the sandbox of this context's next session, and whether
   * the sandbox factory is in force.
   */
  public void __setSandbox(String sandboxName, boolean sandboxFactory)
  {
    _sandboxName = sandboxName;
    _sandboxFactory |= sandboxFactory;
  }

  public String __getSandboxName()
  {
    return _sandboxName;
  }

  private ADFContext(ServletContext sc)
  {
    _environment = sc == null ? null : new Environment(sc);
  }

  private final Environment _environment;
  private MDSSession _mdsSession;
  private volatile SessionOptionsFactory _sessionOptionsFactory;
  private volatile String _sandboxName;
  private volatile boolean _sandboxFactory;

  private static final ThreadLocal<ADFContext> _CURRENT = new ThreadLocal<ADFContext>();
  private static final Map<String, Object> _NO_ENVIRONMENT_SCOPE = new ConcurrentHashMap<String, Object>();
  private static final String _SCOPE_KEY = ADFContext.class.getName() + ".applicationScope";
}
