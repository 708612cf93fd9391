/*
 * Keeps one content repository provider per application in the ADF application scope, keyed by the
 * provider interface's class name. ensureCreated builds it lazily from a servlet context. The
 * repository type comes from a servlet init parameter or else from adf-config, and is matched,
 * ignoring case, against the type annotation on each provider class listed in META-INF/services
 * files that the thread's context class loader can see. getContentRepositoryProvider only reads
 * the stored entry, and destroy removes that entry before shutting the provider down. Every public
 * method needs a current ADFContext that has an environment.
 */
package oracle.adfmfinternal.repository;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmf.repository.plugin.ContentRepositoryType;
import oracle.adfmfinternal.repository.config.ConfigurationParser;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * This is the entry point into the Mobile Repository.
 */
public final class ContentRepositoryAccess
{
  /**
   * Provides access to the ContentRepositoryProvider instance.
   * @return ContentRepositoryProvider
   */
  public static ContentRepositoryProvider getContentRepositoryProvider()
  {
    // With create set to false this never builds anything; it returns null when no entry exists
    // yet or when an earlier creation found no matching provider.
    return _getOrCreateContentRepositoryProvider(null, false);
  }

  /**
   * Creates the ContentRepositoryProvider instance is it has not yet been created.
   * @param sc {@link ServletContext} object
   * @return ContentRepositoryProvider
   */
  public static ContentRepositoryProvider ensureCreated(ServletContext sc)
  {
    // Throws IllegalStateException for a null servlet context. Later calls return the same stored
    // provider, or null again without a new search if the first attempt found none.
    return _getOrCreateContentRepositoryProvider(sc, true);
  }

  /**
   * Removes the ContentRepositoryProvider instance from the application scope
   * and destroys it, if one exists.
   * @param sc {@link ServletContext} object
   */
  public final static void destroy(ServletContext sc)
  {
    // Uses the non-creating lookup, so when no provider exists nothing is removed and destroy is a
    // no-op.
    ContentRepositoryProvider provider = getContentRepositoryProvider();
    if (provider != null)
    {
      //remove from App context
      ADFContext adfContext = ADFContext.getCurrent();
      Map<String, Object> appMap = adfContext.getApplicationScope();
      // The entry goes before provider.destroy runs, so a later ensureCreated builds a fresh
      // provider instead of returning the one being shut down.
      appMap.remove(ContentRepositoryProvider.class.getName());

      provider.destroy(sc);
    }
  }

  private static ContentRepositoryProvider _getOrCreateContentRepositoryProvider(ServletContext sc, boolean create)
  {
    ADFContext adfContext = ADFContext.getCurrent();

    if (!adfContext.hasEnvironment())
      throw new IllegalStateException("No environment registered on ADF Context");

    if (create && sc == null)
      throw new IllegalStateException("Cannot create content repository without servlet context.");
      
    String key = ContentRepositoryProvider.class.getName();
    Map<String, Object> appMap = adfContext.getApplicationScope();

    // The first read takes no lock and is the fast path once any entry, provider or sentinel, is
    // stored.
    Object crProvider = appMap.get(key);
    if (crProvider == null)
    {
      if (!create)
        return null;

      // The static lock makes creation happen one call at a time across the whole class, so init
      // runs at most once per stored entry.
      _SC_LOCK.lock();
      try
      {
        // Do an additional double check when we acquire the lock
        crProvider = appMap.get(key);
        // The key is read again under the lock, so a thread that waited here does not create a
        // second provider after another thread has stored one.
        if (crProvider == null)
        {
          crProvider = _createContentRepositoryProvider(sc);
          // Storing the NO_CONTENT_REPOS sentinel instead of leaving the key empty records that
          // creation was tried, so the unlocked fast path stops rescanning on every call.
          if (crProvider == null)
            crProvider = NO_CONTENT_REPOS;

          appMap.put(key, crProvider);
        }
      }
      finally
      {
        _SC_LOCK.unlock();
      }
    }

    // The sentinel is not a ContentRepositoryProvider, so it is reported to callers as null.
    if (crProvider instanceof ContentRepositoryProvider)
      return (ContentRepositoryProvider) crProvider;
    else
      return null;
  }


  private static ContentRepositoryProvider _createContentRepositoryProvider(ServletContext sc)
  {
    // The init parameter takes precedence; adf-config is consulted only when it is null or empty.
    String type = sc.getInitParameter(RepositoryConstants.PARAM_KEY_REPOSITORY_TYPE);

    _LOGGER.finer("mr-log-Type From Init Parameter = " + type);
      
    // try reading from adf-config too.
    if (type == null || "".equals(type))
    {
      type = ConfigurationParser.getConfigurationValue(RepositoryConstants.CONFIG_KEY_REPOS_TYPE);
      _LOGGER.finer("mr-log-Type From adf-config = " + type);
    }
    
    // When neither source names a type, no classes are scanned and null is returned.
    if (type != null)
    {
      try
      {

        ClassLoader activeClassLoader = Thread.currentThread().getContextClassLoader();
        HashSet<String> providerClassNames = new HashSet<String>();
        String servicesLocation =
          "META-INF/services/" + ContentRepositoryProvider.class.getName();

        // Class names go into a set, so a provider listed in several services files is loaded and
        // checked only once.
        RepositoryInternalUtils.collectServiceImplementations(activeClassLoader,
                                                              servicesLocation,
                                                              providerClassNames);

        _LOGGER.finer("mr-log-providerClassNames = " + providerClassNames); 
          
        // The first class whose annotation matches wins, and HashSet iteration order is not fixed,
        // so the choice among providers that declare the same type is not determined here.
        for (String className : providerClassNames)
        {
          try
          {
            Class clazz = activeClassLoader.loadClass(className);

            _LOGGER.finer("mr-log-className = " + className + " clazz = " +clazz); 
              
            // Listed classes that do not implement the provider interface are logged and skipped
            // rather than failing the whole search.
            if (!ContentRepositoryProvider.class.isAssignableFrom(clazz))
            {
              _LOGGER.severe(String.format("The class '%s' is not a subclass of ContentRepositoryProvider, skipping...", className));
              continue;
            }

            ContentRepositoryType reposType = (ContentRepositoryType) clazz.getAnnotation(ContentRepositoryType.class);
            _LOGGER.finer("mr-log-annotation Repository Type = " + reposType); 
            
            if (reposType == null)
            {
              _LOGGER.severe(String.format("The class '%s' did not register a content repository type, skipping...", className));
              continue;
            }
              
            _LOGGER.finer("mr-log-Repos Type Value = " + reposType.value() + " Type = " + type); 
            // The comparison ignores case. For example, an init parameter "MDS" selects a class
            // annotated with value "mds".
            if (type.equalsIgnoreCase(reposType.value()))
            {
              // newInstance needs an accessible no-argument constructor. init runs before the
              // return, so the provider that gets stored has already been initialised.
              ContentRepositoryProvider contentProvider = (ContentRepositoryProvider) clazz.newInstance();
  
              _LOGGER.finer("mr-log-Content Provider Instance = " + contentProvider); 
              contentProvider.init(sc);
  
              return contentProvider;
            }


          }
          catch (ClassNotFoundException cnfe)
          {
            // Load and instantiation failures are logged for this class only, and the loop goes on
            // to the next class name.
            _LOGGER.log(Level.SEVERE, cnfe.getMessage(), cnfe);
          }
          catch (InstantiationException ie)
          {
            _LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
          }
          catch (IllegalAccessException ia)
          {
            _LOGGER.log(Level.SEVERE, ia.getMessage(), ia);
          }
        }

        // Reached only when no listed class matched the type.
        _LOGGER.severe(String.format("The mobile content repository type '%s' was not recongized.", type));
        
      }
      catch (Exception e)
      {
        // Any other exception, including a runtime exception thrown by init, ends the whole
        // search; null is returned and the caller stores the sentinel.
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }

    return null;
  }

  private final static ReentrantLock _SC_LOCK = new ReentrantLock();
  private final static Object NO_CONTENT_REPOS = new Object();
  /**
   * The logger is named after ContentRepository, not this class, so these messages appear under
   * that logger's name.
   */
  private static final Logger _LOGGER = Logger.getLogger(ContentRepository.class.getName());
}
