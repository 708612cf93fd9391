/*
 * Serves MAF content repositories backed by MDS. It keeps one lazily built map per sandbox, or one
 * shared map for the mainline when no sandbox is active, and each map is keyed by application ID.
 * On first access for a sandbox it scans MDS for project documents and wraps each one in a
 * FutureTask that builds an MdsContentRepository. It runs those tasks and drops any that fail,
 * while createContentRepository adds entries through putIfAbsent so that concurrent callers share
 * one build. initImpl must run before any repository is built, because it sets the namespace, MDS
 * location and temp directory that the builders read. initImpl also registers three MDS change
 * listeners, which keep mainline repositories in step with changes written by other repositories
 * and which destroyImpl removes.
 */
package oracle.adfmfinternal.repository.mds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;
import oracle.adf.share.mds.ADFSessionOptionsFactoryImpl;
import oracle.adf.share.mds.SandboxNamespaceConfig;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.event.RepositoryEvent;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmf.repository.mds.MdsSandboxService;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmf.repository.plugin.ContentRepositoryType;
import oracle.adfmf.repository.plugin.service.SandboxService;
import oracle.adfmfinternal.repository.config.ConfigurationParser;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;
import oracle.mds.change.ChangeType;
import oracle.mds.change.MOChange;
import oracle.mds.config.MDSConfigurationException;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.SessionOptions;
import oracle.mds.exception.InvalidNamespaceException;
import oracle.mds.naming.MOName;
import oracle.mds.naming.NamePattern;
import oracle.mds.naming.Namespace;
import oracle.mds.notifications.MOChangeEvent;
import oracle.mds.notifications.MOChangeListener;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.notifications.sandbox.SandboxChangeListener;
import oracle.mds.sandbox.SandboxChangeType;
import oracle.mds.sandbox.SandboxHelper;
import oracle.mds.sandbox.SandboxUsage;
import oracle.mds.versioning.VersionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A repository that utilizes MDS as a backend for storing resources.
 */
@ContentRepositoryType("mds")
public class MdsContentRepositoryProvider
  extends ContentRepositoryProvider
{
  
  /**
   * Instantiate a MDS content repository provider. Note that this repository 
   * provider is involved with dealing with content repositories in conjunction
   * with sandboxes.
   *  
   * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider
   */
  public MdsContentRepositoryProvider()
  {
    super("mds");
    // The sandbox service is looked up once per provider instance. The field initializer for
    // _sandboxService has already run by this point, so the service wrapper exists before
    // _mdsSandboxService is set.
    _mdsSandboxService = _findMdsSandboxService();
  }
  
  /**
   * Get the resource repository which deals with the resources requested by an
   * application.
   *
   * @param applicationId   the ID associated with the content
   * @return the repository associated with the provided application ID
   * @throws ApplicationNotFoundException if the ID references a 
   *           non-existent application
   */
  @Override
  public ContentRepository getContentRepository(String applicationId)
    throws ApplicationNotFoundException
  {
    // An empty ID is rejected the same way as null, with an unchecked IllegalArgumentException
    // rather than ApplicationNotFoundException.
    if (applicationId == null || "".equals(applicationId))
    {
      throw new IllegalArgumentException("Application ID cannot be null or empty.");
    }
    
    // Passing true means that the first call for the current sandbox (or the mainline) loads and
    // builds every project found in MDS before the lookup. This first call can therefore be slow.
    ConcurrentMap<String, Future<MdsContentRepository>> activeRepositories = 
      _getActiveRepositoriesForContent(true);
    Future<MdsContentRepository> repositoryFuture = activeRepositories.get(applicationId);
    
    // The ID is absent when no project document in MDS carried it, or when its build failed and
    // the entry was removed. Neither case creates anything here.
    if (repositoryFuture == null)
    {
      throw new ApplicationNotFoundException("Application does not exist.");
    }
    
    // If another thread is still building this repository, the call blocks until that build ends.
    // A build failure surfaces as a RuntimeException wrapping the cause, not as
    // ApplicationNotFoundException.
    return _safeGet(repositoryFuture);    
  }
  
  /**
   * Create the backend resources required for storing the resources associated
   * with the application ID, 
   *
   * @param appId the ID of the application to create the resources for
   * @param options details about how to import the resources
   * @throws UpdateException if the repository cannot be 
   *           created for some other reason
   */
  @Override
  public ContentRepository createContentRepository(String appId, ImportOptions options)
    throws UpdateException, PublishException
  {
    if (appId == null || "".equals(appId))
    {
      throw new IllegalArgumentException("Application ID cannot be null or empty.");
    }
    
    ConcurrentMap<String, Future<MdsContentRepository>> activeRepositories = 
      _getActiveRepositoriesForContent(true);
    Future<MdsContentRepository> repositoryFuture = activeRepositories.get(appId);
    
    // An already cached repository is not rebuilt. The import is simply applied to it, and no
    // CREATED event is fired for it.
    if (repositoryFuture != null)
    {
      ContentRepository repository = _safeGet(repositoryFuture);
      repository.importResources(options);
      return repository;
    }
    
    // Application does not exist in the cache, let's see if it exists
    // on disk, or, failing that, we need to create it.
    
    Callable<MdsContentRepository> c = new ReturnContentRepositoryCallable(_getCurrentSandbox(), appId);
    // The task is created before the map insert so that the same future can be published and then
    // run. Threads that find it in the map wait on get until this thread finishes running it.
    FutureTask<MdsContentRepository> buildReposFuture = 
      new FutureTask<MdsContentRepository>(c);
    MdsContentRepository repository = null;
    
    // putIfAbsent decides the race for this application ID. Only the thread whose task was
    // inserted builds the repository, and every other caller reuses the winner's future.
    Future<MdsContentRepository> existing = activeRepositories.putIfAbsent(appId, buildReposFuture);
    
    if (existing != null)
    {
      // This caller lost the race and waits for the winner's build. If the winner fails, this
      // throws a RuntimeException from _safeGet rather than UpdateException.
      repository = _safeGet(existing);
    }
    else
    {
      try
      {
        // The task runs on the calling thread, so the repository constructor's work, and any
        // exception it throws, happen here inside the try.
        buildReposFuture.run();
        repository = buildReposFuture.get();
        
        // Fire the repository creation event
        fireRepositoryEvent(repository, RepositoryEvent.Type.CREATED);
      }
      catch (Exception e)
      {
        // Removing the failed future lets a later call retry the creation instead of finding a
        // permanently failed entry. Threads already waiting on that future still see the failure.
        activeRepositories.remove(appId);
        throw new UpdateException("Could not build out the content repository", e);        
      }
    }
    
    // Every successful path ends with importResources, whether this thread built the repository or
    // found it in the map.
    repository.importResources(options); 
    return repository;    
  }
  
  /**
   * Get the IDs of the application associated with this repository.
   *
   * @return a collection of application IDs associated with this repository
   */
  @Override
  public Collection<String> getApplications() 
  {
    ConcurrentMap<String, Future<MdsContentRepository>> activeRepositories = 
      _getActiveRepositoriesForContent(true);
    
    // An empty map yields a shared empty set instead of a copy.
    if (activeRepositories.isEmpty())
    {
      return Collections.emptySet();
    }
    
    // The key set is copied into a list so that the caller gets a snapshot. Repositories added or
    // removed later do not change the returned collection, and the caller cannot modify it.
    Set<String> appIds = activeRepositories.keySet();
    ArrayList<String> ret = new ArrayList<String>(appIds);
    
    return Collections.unmodifiableCollection(ret);
  }
  
  /**
   * Only SandboxService is answered locally with the single SandboxServiceImpl instance. Every
   * other service class is resolved by the superclass.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getService(Class<T> serviceClass)
  {
    if (SandboxService.class.equals(serviceClass))
    {
      return serviceClass.cast(_sandboxService);
    }
    return super.getService(serviceClass);
  }
  
  /**
   * Initialize the content provider.
   */
  @Override 
  protected void initImpl(ServletContext sc)
  {
    
    // Determine the namespace to use for the mobile repositories
    String namespace = sc.getInitParameter("oracle.adfmf.repository.mds.NAMESPACE");
    
    // The servlet init parameter takes precedence. An empty parameter is treated like a missing
    // one and falls back to the MAF configuration value.
    if (namespace == null || "".equals(namespace))
    {
      namespace = ConfigurationParser.getConfigurationValue("MAF_CONFIG_MDS_NAMESPACE");
    }

    // Only a null configuration value triggers the built-in default. For example, with no
    // parameter and no configuration entry, the namespace becomes "/mobilerepos".
    if (namespace == null)
    {
      namespace = "/mobilerepos";
    }

    Namespace mdsNamespace = null;
    
    try
    {
      // An unparseable namespace aborts initialization with an IllegalStateException, so the
      // provider never runs with a null _mdsNamespace.
      mdsNamespace = Namespace.create(namespace);
    }
    catch (InvalidNamespaceException ine)
    {
      throw new IllegalStateException("Namespace is invalid: " + namespace, ine);
    }
    
    // The field is written only after validation succeeds. It is volatile because listener
    // callbacks and request threads read it later.
    _mdsNamespace = mdsNamespace;
    
    // Determine the MDS location to use for the mobile repositories
    String mdsLocation = sc.getInitParameter("oracle.adfmf.repository.mds.LOCATION");
    
    if (mdsLocation == null || "".equals(mdsLocation))
    {
      mdsLocation = ConfigurationParser.getConfigurationValue("MAF_CONFIG_MDS_LOCATION");
    }

    // With no configured location, the location is the namespace's string form plus "/". Either
    // way, the location always ends with a slash before the containment check.
    if (mdsLocation == null)
    {      
      mdsLocation = mdsNamespace + "/";
    }
    else
    {
      // MDS namespace prefixes always end with "/"...
      if (!mdsLocation.endsWith("/"))
      {
        mdsLocation += "/";
      }
    }
    
    // The check is a plain string prefix test against the raw namespace string. For example,
    // namespace "/mobilerepos" with location "/mobilerepos/apps" becomes "/mobilerepos/apps/" and
    // passes, while "/other" becomes "/other/" and fails.
    if (!mdsLocation.startsWith(namespace))
    {
      throw new IllegalStateException("The mobile repository MDS location is not contained within the namespace");
    }

    _mdsLocation = mdsLocation;
    // Each listener is created first and set back to null if registration fails. destroyImpl uses
    // that null to skip unregistering a listener that was never registered.
    _mdsNewApplicationListener = new MdsRespondToNewApplicationChangeNotifier();
    
    try
    {
      MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
      NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
      // The listener watches changes under _mdsLocation with the "mfrp" argument, the same string
      // used as the suffix when project documents are scanned, so that projects created elsewhere
      // reach the mainline map.
      mdsNm.registerListener(_mdsLocation, "mfrp",
                             null, null, _mdsNewApplicationListener, false);
    }
    catch (MDSConfigurationException mdsce)
    {
      // A configuration failure is logged but does not stop initialization. The provider keeps
      // working without updates from other repositories.
      _LOGGER.severe("MDS mobile repository events will be ignored due to an MDS configuration issue.");
      _LOGGER.log(Level.SEVERE, mdsce.getMessage(), mdsce);
      _mdsNewApplicationListener = null;
    }
    
    _mdsLabelListener = new MdsLabelChangeNotifier();
    
    try
    {
      MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
      NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
      // The label listener follows the same register-or-null pattern, under the same location,
      // with the "mfrlabel" argument.
      mdsNm.registerListener(_mdsLocation, "mfrlabel",
                             null, null, _mdsLabelListener, false);
    }
    catch (MDSConfigurationException mdsce)
    {
      _LOGGER.severe("MDS mobile repository events will be ignored due to an MDS configuration issue.");
      _LOGGER.log(Level.SEVERE, mdsce.getMessage(), mdsce);
      _mdsLabelListener = null;
    }

    _mdsDeactivatedVersionsListener = new MdsDeactivatedVersionsNotifier();

    try
    {
      MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
      NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
      // The deactivated-versions listener follows the same register-or-null pattern with the
      // "mfdv" argument.
      mdsNm.registerListener(_mdsLocation, "mfdv",
                             null, null, _mdsDeactivatedVersionsListener, false);
    }
    catch (MDSConfigurationException mdsce)
    {
      _LOGGER.severe("MDS Deactivated Version events will be ignored due to an MDS configuration issue.");
      _LOGGER.log(Level.SEVERE, mdsce.getMessage(), mdsce);
      _mdsDeactivatedVersionsListener = null;
    }

    // The temp directory is captured last. Repositories built through
    // ReturnContentRepositoryCallable receive it, so builds must not start before initImpl
    // completes.
    _tempDirectory = RepositoryInternalUtils.getTempDirectory(sc);
  }

  /**
   * The project, label and deactivated-versions listeners are unregistered here; each is guarded by
   * its own try so one failure does not stop the others.
   */
  @Override
  protected void destroyImpl()
  {
    try
    {
      if (_mdsNewApplicationListener != null)
      {
        MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
        NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
        MOChangeListener unregistered = mdsNm.unregisterListener(_mdsLocation, "mfrp",
                                                                 null, null, 
                                                                 _mdsNewApplicationListener, 
                                                                 false);
        // A null return means MDS did not find a matching registration. The provider logs this and
        // still clears the field.
        if (unregistered == null)
        {
          _LOGGER.severe("Mobile repository MDS listener could not be unregistered on shutdown.");
        }
        _mdsNewApplicationListener = null;
      }      
    }
    catch (Exception e)
    {
      _LOGGER.severe("Mobile repository could not unregister the MDS listener on shutdown.");
    }
    
    try
    {
      if (_mdsLabelListener != null)
      {
        MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
        NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
        MOChangeListener unregistered = mdsNm.unregisterListener(_mdsLocation, "mfrlabel",
                                                                 null, null, 
                                                                 _mdsLabelListener, 
                                                                 false);
        if (unregistered == null)
        {
          _LOGGER.severe("Mobile repository MDS listener could not be unregistered on shutdown.");
        }
        _mdsLabelListener = null;
      }
    }
    catch (Exception e)
    {
      _LOGGER.severe("Mobile repository could not unregister the MDS listener on shutdown.");
    }

    try
    {
      if (_mdsDeactivatedVersionsListener != null)
      {
        MDSSession session = RepositoryInternalUtils.getMdsSessionOrFail();
        NotificationManager mdsNm = NotificationManager.get(session.getMDSInstance());
        MOChangeListener unregistered = mdsNm.unregisterListener(_mdsLocation, "mfdv",
                                                                 null, null, 
                                                                 _mdsDeactivatedVersionsListener, 
                                                                 false);
        if (unregistered == null)
        {
          _LOGGER.severe("Mobile repository MDS listener could not be unregistered on shutdown.");
        }
        _mdsDeactivatedVersionsListener = null;
      }
    }
    catch (Exception e)
    {
      _LOGGER.severe("Mobile repository could not unregister the MDS listener on shutdown.");
    }
  }
  
  /**
   * Returns the application map for the session's current sandbox, or for the mainline under the
   * "__GLOBAL" key when no sandbox is active. With create false it only looks, and returns null if
   * no map has been built yet; the MDS listeners rely on this so they never trigger a full load.
   * With create true, a missing map is built, published with putIfAbsent, and then validated only
   * by the thread whose map won, so the repository builds and the sandbox listener registration
   * happen once per key.
   */
  private ConcurrentMap<String, Future<MdsContentRepository>> _getActiveRepositoriesForContent(boolean create)
  {
    String sandbox = _getCurrentSandbox();
    String contentRepositoryKey = sandbox;
    
    if (contentRepositoryKey == null)
    {
      // A null sandbox means the mainline. For example, a session with no sandbox usage reads and
      // writes _activeRepositories["__GLOBAL"].
      contentRepositoryKey = _GLOBAL_REPOSITORIES;
    }
    
    ConcurrentMap<String, Future<MdsContentRepository>> activeRepositories = 
      _activeRepositories.get(contentRepositoryKey);

    if (activeRepositories == null && create)
    {
      activeRepositories = _buildCurrentActiveRepositories(sandbox);
      ConcurrentMap<String, Future<MdsContentRepository>> existing = 
        _activeRepositories.putIfAbsent(contentRepositoryKey, activeRepositories);
      // Another thread published its map first. This thread's freshly built futures are discarded
      // unrun, and the winner's map is used.
      if (existing != null)
      {
        activeRepositories = existing;
      }
      else
      {
        // newly created entry has been created, need to make sure all repos
        // exist, if not delete them
        Set<String> toRemove = null;
        
        for (Map.Entry<String, Future<MdsContentRepository>> e : 
             activeRepositories.entrySet())
        {
          // The cast relies on _buildCurrentActiveRepositories storing only FutureTask instances.
          // Running each task here builds its repository, and any thread that already fetched the
          // map waits on get until the task completes.
          Future<MdsContentRepository> reposFuture = e.getValue();
          
          try
          {
            ((FutureTask) reposFuture).run();
            reposFuture.get();
          }
          catch (Exception ex)
          {
            _LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            // The set is created only when the first broken repository appears, so a clean load
            // allocates nothing.
            if (toRemove == null)
            {
              toRemove = new HashSet<String>(7);
            }
            // Broken repository
            toRemove.add(e.getKey());
          }
        }
        
        // Broken IDs are removed after the loop rather than during it. Afterwards,
        // getContentRepository reports them as ApplicationNotFoundException.
        if (toRemove != null)
        {
          for (String appId : toRemove)
          {
            activeRepositories.remove(appId);
          }
        }
    
        // Only sandbox maps get a destruction listener, and it is registered once, by the thread
        // whose map was published. The mainline map stays for the provider's lifetime.
        if (sandbox != null)
        {
          // Register a listener for sandbox destruction  
          try
          {
            MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
            MDSInstance mdsInstance = mdsSession.getMDSInstance();
            NotificationManager mdsNm = NotificationManager.get(mdsInstance);
            mdsNm.registerSandboxChangeListener(NamePattern.create(sandbox), 
                                                new MDSContentRepositorySandboxChangeNotifier(sandbox));
          }
          catch (Exception e)
          {
            _LOGGER.severe("Could not register the mobile repository sandbox listener...");
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
          }
        }
      }
    }

    return activeRepositories;
  }
  
  /**
   * Builds unrun FutureTasks, one per project document found under _mdsLocation + "project/". For
   * example, location "/mobilerepos/" scans "/mobilerepos/project/" for "project.mfrp" references.
   * A document that cannot be read is logged and skipped. If two projects carry the same ID, put
   * keeps the one read last.
   */
  private ConcurrentMap<String, Future<MdsContentRepository>> _buildCurrentActiveRepositories(String sandbox)
  {
    ConcurrentMap<String, Future<MdsContentRepository>> repositories = 
      new ConcurrentHashMap<String, Future<MdsContentRepository>>();
    
    String projectsPath = _mdsLocation + "project/";
    List<MOReference> references = RepositoryInternalUtils.getMdsReferences(projectsPath, "project.mfrp");
    MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
    
    for (MOReference ref : references)
    {
      try
      {
        MetadataObject mo = mdsSession.getMetadataObject(ref);
        Document project = mo.getDocument();
        // The ID is read before any repository is built, so the map can be keyed while
        // construction is deferred to the task.
        String appId = _readAppIdFromProjectDocument(project);
        Callable<MdsContentRepository> c = 
          new ReturnContentRepositoryCallable(sandbox, project);
        FutureTask<MdsContentRepository> ft = 
          new FutureTask<MdsContentRepository>(c);
        repositories.put(appId, ft);        
      }
      catch (Exception e)
      {
        _LOGGER.log(Level.SEVERE, "Error restoring project from MDS: "  + ref.getName(), e);
      }
    }
    
    return repositories;
  }
   
  /**
   * Waits for the future and converts every failure, including the ExecutionException carrying the
   * builder's error, into an unchecked RuntimeException wrapping the original.
   */
  private MdsContentRepository _safeGet(Future<MdsContentRepository> reposFuture)
  {
    try
    {
      return reposFuture.get();
    }
    catch (Exception e)
    {     
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Reads the un-namespaced "id" attribute of the project document's root element. Under DOM rules
   * a missing attribute yields an empty string, not null.
   */
  private String _readAppIdFromProjectDocument(Document d)
  {
    Element root = d.getDocumentElement();
    return root.getAttributeNS(null, "id");
  }
  
  /**
   * Derives the sandbox from the version context of the current MDS session. It returns null when
   * that context has no sandbox usage, and it can throw if no MDS session is available.
   */
  private String _getCurrentSandbox()
  {
    MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
    VersionContext vc = 
      mdsSession.getSessionOptions().getVersionContext();
    SandboxUsage sandboxUsage = SandboxHelper.getSandboxUsage(vc);
    if (sandboxUsage == null)
    {
      return null;
    }
    else
    {
      return sandboxUsage.getSandboxName();
    }
  }

  /**
   * These listener fields are volatile because initImpl and destroyImpl write them while MDS may
   * be delivering events on other threads. A null value means the listener is not registered.
   */
  private volatile MdsRespondToNewApplicationChangeNotifier _mdsNewApplicationListener;
  private volatile MdsLabelChangeNotifier _mdsLabelListener;
  private volatile MdsDeactivatedVersionsNotifier _mdsDeactivatedVersionsListener;
  
  /**
   * Reacts to created or updated deactivatedVersions documents written by another repository and
   * passes the change to the matching mainline repository. Every failure, including the
   * missing-field RuntimeExceptions below, is caught and logged, so MDS never sees an exception
   * from this callback.
   */
  private class MdsDeactivatedVersionsNotifier
    implements MOChangeListener
  {
    public void metadataObjectChanged(MOChangeEvent event, MDSInstance mdsInstance)
    {
      try
      {
        MOChange moChange = event.getMOChange();
        ChangeType change = moChange.getChangeType();
        MOName moName = moChange.getMOReference().getMOName();
        String fileName = moName.getLocalName();
        // Everything from the first period onward is cut off before the name test. For example,
        // "deactivatedVersions.xml" becomes "deactivatedVersions" and is handled, while any other
        // base name is ignored.
        int indexOfPeriod = fileName.indexOf(".");

        if (indexOfPeriod > -1)
          fileName = fileName.substring(0, indexOfPeriod);
 
        if (!"deactivatedVersions".contentEquals(fileName) ||
            (!ChangeType.CREATE.equals(change) && !ChangeType.UPDATE.equals(change)))
        {
          return;
        }
        
        // With false, events that arrive before anything has loaded the current map are ignored
        // instead of forcing a full load from inside the callback.
        ConcurrentMap<String, Future<MdsContentRepository>> globalRepositories = 
          _getActiveRepositoriesForContent(false);
        
        if (globalRepositories == null)
        {
          // repositories aren't created yet, do nothing.
          return;
        }
      
        // Get the metadata and handle the event

        // Use a separate session without a version context or subject
        MDSSession oldSession = RepositoryInternalUtils.getMdsSessionOrFail();
        SessionOptions prototypeOptions = oldSession.getSessionOptions();
        
        SessionOptions ss = new SessionOptions(prototypeOptions.getIsolationLevel(),
                                               prototypeOptions.getLocale(),
                                               prototypeOptions.getCustConfig(),
                                               null, // VersionContext
                                               null, // subject
                                               prototypeOptions.getCustomizationPolicy());
        
        // A fresh session is opened from the event's MDS instance, copying isolation level,
        // locale, customization configuration and policy from the current session.
        MDSSession mdsSession = mdsInstance.createSession(ss, null);
        
        // A null session ends the handling quietly, without logging.
        if (mdsSession == null)
          return;
 
        String filePath = moChange.getMOReference().getName();
        // Path of the changed file relative to the MDS location
        String deactivatedVersionsFilePath = filePath.substring(_mdsLocation.length());
        Map<String, String> deactivatedVersionsInfo = MdsContentRepository.__readDeactivatedVersionsInfo(deactivatedVersionsFilePath, mdsSession, _mdsLocation);

        if (deactivatedVersionsInfo == null)
          throw new RuntimeException("deactivatedVersions file missing");
        
        String appId = deactivatedVersionsInfo.get("appId");
        
        if (appId == null)
          throw new RuntimeException("deactivatedVersions file missing app id string");
          
        Future<MdsContentRepository> contentReposFuture = globalRepositories.get(appId);
        
        // A repository that has not been loaded into the map picks up the current state when it is
        // built, so the event can be skipped.
        if (contentReposFuture == null)
        {
          // The repository is not created yet, nothing to be done
          return;
        }
       
        MdsContentRepository contentRepos = _safeGet(contentReposFuture);
        String source = deactivatedVersionsInfo.get("source");

        if (source == null)
          throw new RuntimeException("deactivatedVersions file missing source string");

        // The source field identifies the writing repository. When it equals this repository's ID,
        // the change already came from here and must not be applied twice.
        if (source.equals(contentRepos.getId()))
        {
          // This repository is making the change
          // so nothing to be done
          return;
        }
        
        String versionLabel = deactivatedVersionsInfo.get("versionLabel");
          
        if (versionLabel == null)
          throw new RuntimeException("deactivatedVersions file missing version label string");
          
        String deactivatedString = deactivatedVersionsInfo.get("deactivated");
        
        if (deactivatedString == null)
          throw new RuntimeException("deactivatedVersions file missing deactivated string");
          
        // Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
        // counts as not deactivated.
        contentRepos.__handleDeactivatedVersionsUpdate(mdsSession,
                                                   change,
                                                   versionLabel,
                                                   Boolean.valueOf(deactivatedString));

        // No repository event is fired here.
      }
      catch (Exception e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    
    }
  }
    
  /**
   * Handles mainline label documents. Only creations made by a different repository are forwarded
   * to the repository with the matching application ID, and deletions are ignored. Errors are
   * caught and logged.
   */
  private class MdsLabelChangeNotifier
    implements MOChangeListener
  {
    public void metadataObjectChanged(MOChangeEvent event, MDSInstance mdsInstance)
    {
      try
      {
        // No-op for cases where a change is made in a sandbox
        String sandbox = _getCurrentSandbox();
        
        // Events are handled only when the listener thread's session is outside a sandbox, because
        // this listener updates the mainline map.
        if (sandbox != null)
        {
          _LOGGER.severe("Attempting to respond to mainline event in sandbox.");
          return;
        }
        
        MOChange moChange = event.getMOChange();
        ChangeType change = moChange.getChangeType();
        MOReference labelInfoMO = moChange.getMOReference();
        
        // Any change type other than CREATE or DELETE returns here, before the map lookup or
        // session creation.
        if (!(ChangeType.CREATE.equals(change) || ChangeType.DELETE.equals(change)))
        {
          return;
        }
        
        ConcurrentMap<String, Future<MdsContentRepository>> globalRepositories = 
          _getActiveRepositoriesForContent(false);
        
        if (globalRepositories == null)
        {
          // repositories aren't created yet, do nothing.
          return;
        }
      
        // Get the metadata and handle the event

        // Use a separate session without a version context or subject
        MDSSession oldSession = RepositoryInternalUtils.getMdsSessionOrFail();
        SessionOptions prototypeOptions = oldSession.getSessionOptions();
        
        SessionOptions ss = new SessionOptions(prototypeOptions.getIsolationLevel(),
                                               prototypeOptions.getLocale(),
                                               prototypeOptions.getCustConfig(),
                                               null, // VersionContext
                                               null, // subject
                                               prototypeOptions.getCustomizationPolicy());
        
        MDSSession mdsSession = mdsInstance.createSession(ss, null);
                
        switch(change)
        {
          case CREATE:
          {
            MetadataObject mo = mdsSession.getMetadataObject(labelInfoMO);
            Document labelInfoDoc = mo.getDocument();
            Element root = labelInfoDoc.getDocumentElement();
            String appId = root.getAttributeNS(null, "applicationId");
            String source = root.getAttributeNS(null, "source");
            String versionLabel = root.getAttributeNS(null, "versionLabel");
            // All four attributes are required. DOM returns an empty string for a missing
            // attribute, so the empty checks catch both absent and blank values.
            String cacheGroup = root.getAttributeNS(null, "cacheGroup");
            
            if (appId == null || "".equals(appId) || 
                source == null || "".equals(source) ||
                versionLabel == null || "".equals(versionLabel) ||
                cacheGroup == null || "".equals(cacheGroup))
            {
              _LOGGER.severe("Mobile repository: cannot handle label creation event due to corrupt label: " +
                labelInfoMO.toString());
              return;
            }
            
            // The lookup uses the mainline map returned above, so labels are only applied to
            // repositories that are already loaded.
            Future<MdsContentRepository> contentReposFuture = 
              globalRepositories.get(appId);
            
            if (contentReposFuture == null)
            {
              // The repository is not created yet, nothing to be done
              return;
            }
            
            // This blocks if the repository is still being built, and it throws if the build
            // failed. The outer catch logs that failure.
            MdsContentRepository contentRepos = _safeGet(contentReposFuture);
            
            if (source.equals(contentRepos.getId()))
            {
              // This repository is making the change
              // so nothing to be done
              return;
            }
            
            // This was NOT the repository that is making the change,
            // therefore we need to handle the label creation now.
            contentRepos.__handleLabelCreationEvent(versionLabel, cacheGroup);
            
            // No repository event is fired here.
          }
          case DELETE:
          {
            // Nothing to do when a label is deleted
          }
          default:
          {
            // no-op for any other kind of change on a label
          }
        }
      }
      catch (Exception e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }
  
  /**
   * Brings project documents created by another node or repository into the mainline map, building
   * and announcing a repository for each new application ID. Errors are caught and logged.
   */
  private class MdsRespondToNewApplicationChangeNotifier
    implements MOChangeListener
  {
    public void metadataObjectChanged(MOChangeEvent event, MDSInstance mdsInstance)
    {
      try
      {
        // No-op for cases where a change is made in a sandbox
        String sandbox = _getCurrentSandbox();
        
        // Events are handled only when the listener thread's session is outside a sandbox, because
        // this listener updates the mainline map.
        if (sandbox != null)
        {
          _LOGGER.severe("Attempting to respond to mainline event in sandbox.");
          return;
        }
        
        MOChange moChange = event.getMOChange();
        ChangeType change = moChange.getChangeType();
        MOReference projectRef = moChange.getMOReference();
        
        if (!(ChangeType.CREATE.equals(change) || ChangeType.DELETE.equals(change)))
        {
          return;
        }
        
        ConcurrentMap<String, Future<MdsContentRepository>> globalRepositories = 
          _getActiveRepositoriesForContent(false);
        
        if (globalRepositories == null)
        {
          // repositories aren't created yet, do nothing.
          return;
        }
      
        // Get the metadata and handle the event

        // Use a separate session without a version context or subject
        MDSSession oldSession = RepositoryInternalUtils.getMdsSessionOrFail();
        SessionOptions prototypeOptions = oldSession.getSessionOptions();
        
        SessionOptions ss = new SessionOptions(prototypeOptions.getIsolationLevel(),
                                               prototypeOptions.getLocale(),
                                               prototypeOptions.getCustConfig(),
                                               null, // VersionContext
                                               null, // subject
                                               prototypeOptions.getCustomizationPolicy());
        
        MDSSession mdsSession = mdsInstance.createSession(ss, null);
                
        switch(change)
        {
          case CREATE:
          {
            MetadataObject mo = mdsSession.getMetadataObject(projectRef);
            Document project = mo.getDocument();
            String appId = _readAppIdFromProjectDocument(project);
            
            // This early containsKey check skips building a task for IDs that are already cached.
            // The putIfAbsent below still settles any race that slips past it.
            if (globalRepositories.containsKey(appId))
            {
              // this repository is already created and cached.  nothing
              // to do
              return;
            }

            // A null sandbox builds a mainline repository directly from the changed project
            // document.
            Callable<MdsContentRepository> c = 
              new ReturnContentRepositoryCallable(null, project);
            FutureTask<MdsContentRepository> repositoryFuture = 
              new FutureTask<MdsContentRepository>(c);
            Future<MdsContentRepository> existing = 
              globalRepositories.putIfAbsent(appId, repositoryFuture);
                
            if (existing == null)
            {
              try
              {
                // Only the thread whose task was inserted runs the build and fires CREATED. A
                // failure removes the entry, so a later project event or create call can retry.
                repositoryFuture.run();
                ContentRepository repository = repositoryFuture.get();
                  
                // Fire the repository creation event
                fireRepositoryEvent(repository, RepositoryEvent.Type.CREATED);
              }
              catch (Exception e)
              {
                globalRepositories.remove(appId);
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
              }
            }
            // else we lost the create race, oh well
          }
          case DELETE:
          {
            // Nothing to do when a repository is deleted
          }
          default:
          {
            // no-op for any other kind of change on a MO
          }
        }
      }
      catch (Exception e)
      {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    
  }
  
  /**
   * Removes a sandbox's whole application map once MDS reports that the sandbox has been
   * destroyed, then unregisters itself using the same name pattern it was registered with.
   */
  private final class MDSContentRepositorySandboxChangeNotifier 
    implements SandboxChangeListener
  {
    private final String _sandbox;
    
    private MDSContentRepositorySandboxChangeNotifier(String sandbox)
    {
      _sandbox = sandbox;
    }
    
    public void sandboxChanged(SandboxChangeEvent event, MDSInstance instance)
    {
      if (SandboxChangeType.SANDBOX_DESTROYED.equals(event.getChangeType()))
      {
        // The map is dropped before unregistering, so even if unregistering fails, later lookups
        // in that sandbox rebuild from MDS rather than reuse stale repositories.
        _activeRepositories.remove(_sandbox);
        
        // Unregister the listener
        try
        {
          NotificationManager mdsNm = NotificationManager.get(instance);
          mdsNm.unregisterSandboxChangeListener(NamePattern.create(_sandbox), this);
        } 
        catch (Exception e)
        {
          _LOGGER.log(Level.SEVERE, e.getMessage(), e);          
        }
      }
    }
    
  }

  /**
   * Defers repository construction so that it can run inside a FutureTask. Exactly one of _appId
   * and _project is set, depending on which constructor was used.
   */
  private class ReturnContentRepositoryCallable
    implements Callable<MdsContentRepository>
  {
    public MdsContentRepository call() throws Exception
    {
      // A project document builds a repository from stored metadata, while an application ID
      // builds a new one.
      if (_project != null)
      {
        return new MdsContentRepository(MdsContentRepositoryProvider.this, 
                                        _sandbox, 
                                        _mdsNamespace, 
                                        _mdsLocation,
                                        _project,
                                        _tempDirectory);
      }
      else
      {
        // This path reads the sandbox from the current session when call runs, and the stored
        // _sandbox is not used. For createContentRepository it runs on the caller's thread, within
        // the same session that chose the map key.
        return new MdsContentRepository(MdsContentRepositoryProvider.this, 
                                        _getCurrentSandbox(), 
                                        _mdsNamespace, 
                                        _mdsLocation,
                                        _appId,
                                        _tempDirectory);
      }      
    }

    private ReturnContentRepositoryCallable(String sandbox, String appId)
    {
      _sandbox = sandbox;
      _appId = appId;
      _project = null;
    }
    
    private ReturnContentRepositoryCallable(String sandbox, Document project)
    {
      _sandbox = sandbox;
      _project = project;
      _appId = null;
    }
    
    private final String _sandbox;
    private final String _appId;
    private final Document _project;
  }
  
  /**
   * Exposes sandbox switching to callers through getService. Entering or leaving a sandbox changes
   * the name the ADF session options factory puts in new sessions. It also releases any current
   * MDS session, so the next session obtained picks up the change and with it the key used by
   * _getActiveRepositoriesForContent.
   */
  private class SandboxServiceImpl
    extends SandboxService
  {
    public void enterSandbox(String sandboxName)
      throws SandboxException
    {
      ADFContext adfContext = ADFContext.getCurrent();
      // The sandbox is validated against the mobile repository namespace before any session state
      // changes. A rejected name leaves the current sandbox in place.
      boolean validSandbox = _mdsSandboxService.acceptSandbox(adfContext,
                                                              _mdsNamespace, 
                                                              sandboxName);

      if (!validSandbox)
      {
        throw new SandboxAccessException("Could not load session with sandbox: " + 
                                         sandboxName);
      }
      
      // The sandbox factory is installed before the name is set, so sessions created afterwards
      // are built by a factory that reads the stored name.
      SandboxNamespaceConfig.setSandboxFactory();
      ADFSessionOptionsFactoryImpl.setSandboxNameInSession(sandboxName);
      if (adfContext.hasMDSSession())
        adfContext.releaseMDSSession();
    }
    
    public void leaveCurrentSandbox()
      throws SandboxException
    {
      SandboxNamespaceConfig.setSandboxFactory();
      // Setting the name to null returns new sessions to the mainline.
      ADFSessionOptionsFactoryImpl.setSandboxNameInSession(null);
      ADFContext adfContext = ADFContext.getCurrent();
      if (adfContext.hasMDSSession())
        adfContext.releaseMDSSession();
    }
    

    public List<String> listSandboxes()
      throws SandboxException
    {
      try
      {
        ADFContext adfContext = ADFContext.getCurrent();
        return _mdsSandboxService.listSandboxes(adfContext, _mdsNamespace);
      }
      catch (Exception e)
      {
        // Any failure from the underlying service is wrapped in SandboxException.
        throw new SandboxException(e);
      }
    }
    
    public boolean acceptSandbox(String sandboxName)
      throws SandboxException
    {
      ADFContext adfContext = ADFContext.getCurrent();
      return _mdsSandboxService.acceptSandbox(adfContext, 
                                              _mdsNamespace, 
                                              sandboxName);      
    }
  }
  
  /**
   * Looks up a MdsSandboxService implementation through the context class loader's
   * META-INF/services entries and instantiates the first listed class that is a subtype. Because
   * the names come from a HashSet, the choice among several valid providers follows no defined
   * order. Any load or instantiation error stops the search and falls back to the default
   * MdsSandboxService, as does finding no provider.
   */
  private MdsSandboxService _findMdsSandboxService()
  {
    try
    {
      ClassLoader activeClassLoader = Thread.currentThread().getContextClassLoader();
      HashSet<String> serviceProviderNames = new HashSet<String>();
      String serviceName = MdsSandboxService.class.getName();
      String servicesLocation = "META-INF/services/" + serviceName;
      RepositoryInternalUtils.collectServiceImplementations(activeClassLoader, servicesLocation, serviceProviderNames);
      for (String className: serviceProviderNames)
      {
        Class clazz = activeClassLoader.loadClass(className);
        // Listed classes that are not MdsSandboxService subtypes are logged and skipped, and the
        // search continues with the next name.
        if (!MdsSandboxService.class.isAssignableFrom(clazz))
        {
          _LOGGER.severe(String.format("The class '%s' is not a subclass of '%s', skipping...",
                                         className, serviceName));
          continue;
        }
        return MdsSandboxService.class.cast(clazz.newInstance());
      }
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    // Can't find one, fallback to default.
    return new MdsSandboxService();
  }

  /**
   * There is one wrapper per provider. getService returns this same instance on every call.
   */
  private final SandboxService _sandboxService = new SandboxServiceImpl();

  private final MdsSandboxService _mdsSandboxService;
  /**
   * These fields are set once in initImpl and read by builder tasks and MDS listener threads. They
   * are volatile so those threads see the initialized values.
   */
  private volatile Namespace _mdsNamespace;
  private volatile String _mdsLocation;
  private volatile File _tempDirectory;
  
  /**
   * The outer key is a sandbox name, or "__GLOBAL" for the mainline, and the inner map goes from
   * application ID to the future of its repository. Both levels are concurrent maps, because
   * request threads and MDS listener threads update them with putIfAbsent and remove.
   */
  private final ConcurrentMap<String, 
                              ConcurrentMap<String, 
                                            Future<MdsContentRepository>>> _activeRepositories = 
    new ConcurrentHashMap<String, ConcurrentMap<String, Future<MdsContentRepository>>>();
  
  /**
   * This outer-map key stands for the mainline, used whenever the current session has no sandbox.
   */
  private static final String _GLOBAL_REPOSITORIES = "__GLOBAL";
  
  private static final Logger _LOGGER = Logger.getLogger(
    MdsContentRepositoryProvider.class.getName());
}
