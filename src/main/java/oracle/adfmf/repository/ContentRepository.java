package oracle.adfmf.repository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.adfmf.repository.event.CatalogEvent;
import oracle.adfmf.repository.event.ContentRepositoryEventListener;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmf.repository.metadata.MutableContentMetadata;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmfinternal.repository.ContentRepositoryAccess;

/**
 * Entry point for ADF Mobile design time repository access.
 * 
 * @see MobileApplication#getContentRepository
 * @see Catalog
 * @see Resource
 * @see ContentRepositoryProvider#createContentRepository
 * @see ContentMetadata
 * @see ResourceSet#getOrCreate(String)
 */
public abstract class ContentRepository {

  /**
   * If at runtime there is a service bound that provides content repository
   * access, then returns the content repository the provider gives for the
   * given application id.
   * 
   * @param applicationId the application id
   * @throws ApplicationNotFoundException if no content repository provider
   *           has been registered
   * @return the content repository
   */
  final static public ContentRepository get(String applicationId)
    throws ApplicationNotFoundException {

    // The provider is looked up on every call rather than cached, so a provider bound or unbound
    // later is picked up by the next call.
    ContentRepositoryProvider crp = ContentRepositoryAccess
      .getContentRepositoryProvider();

    // A missing provider is reported as a missing application, so callers handle one exception for
    // both cases.
    if (crp == null)
      throw new ApplicationNotFoundException(
          "No content repository registered.");

    // Whatever the provider returns is passed through unchanged, which may include null for an
    // unknown id; MobileApplication checks for that.
    return crp.getContentRepository(applicationId);
  } // get

  /**
   * Attaches a content repository event listener. When content in the runtime
   * content repository is updated or published, the listener specified will be
   * notified.
   * 
   * @param listener the listener you are attaching
   */
  final static public void attachListener(ContentRepositoryEventListener listener) {
    // With no provider bound, the listener is silently dropped and will never receive events, even
    // if a provider is registered afterwards.
    ContentRepositoryProvider crp = ContentRepositoryAccess
      .getContentRepositoryProvider();
    // The null check makes attaching a no-op instead of a failure when running without a provider.
    if (crp != null)
      crp.attachListener(listener);
  } // attachListener

  /**
   * Detaches a content repository event listener.
   * 
   * @param listener the listener you are detaching
   */
  final static public void detachListener(ContentRepositoryEventListener listener) {
    // Detaching goes to whichever provider is bound now, which may not be the one the listener was
    // attached to.
    ContentRepositoryProvider crp = ContentRepositoryAccess
      .getContentRepositoryProvider();
    // With no provider bound, detaching does nothing and raises no error.
    if (crp != null)
      crp.detachListener(listener);
  } // detachListener

  /**
   * Retrieves the list of applications recognized by the registered content
   * repository provider
   * 
   * @return the application list, or an empty list if no provider is registered
   */
  final static public Collection<String> getApplications() {
    ContentRepositoryProvider crp = ContentRepositoryAccess
      .getContentRepositoryProvider();

    // Returns an immutable empty list, so callers must not try to add to the result.
    if (crp == null)
      return Collections.emptyList();

    return crp.getApplications();
  } // getApplications()

  /**
   * Creates a content repository for the given application id through the
   * registered content repository provider.
   * 
   * @param applicationId the application id
   * @param options the import options
   * @throws UpdateException if no content repository provider has been
   *           registered or the repository cannot be updated
   * @throws PublishException if publishing the imported content fails
   * @return the created content repository
   */
  final static public ContentRepository create(String applicationId, ImportOptions options)
    throws UpdateException, PublishException {

    ContentRepositoryProvider crp = ContentRepositoryAccess
      .getContentRepositoryProvider();

    // Unlike get, a missing provider is reported as an UpdateException here, since creating a
    // repository is a write operation.
    if (crp == null)
      throw new UpdateException(
          "Content repository has not been registered.");

    return crp.createContentRepository(applicationId, options);
  } // create

  /**
   * Returns the mobile application id associated with this content repository.
   * In most cases this will match the name of the {@code MobileApplication}
   * 
   * @return the mobile application id associated with this content repository
   */
  abstract public String getApplicationId();

  /**
   * Accepts an input stream to a zip of maa files that will expand into the
   * content repository.
   * 
   * @see ImportOptions
   * @param importOptions an immutable object that encodes all the various import
   *          options.
   * @throws UpdateException if this content repository does not support
   *           updates.
   * @throws PublishException if the publish step of the implied import steps
   *           fail.
   */
  abstract public void importResources(ImportOptions importOptions)
    throws UpdateException, PublishException;

  /**
   * Returns the resources managed by the content repository.
   * 
   * @return the paths of the resources in this content repository
   */
  abstract public Collection<String> getResourceListing();

  /**
   * Updates the content repository such that the altered resources are included
   * in a new version label.
   * 
   * @param publishOptions the options of the publish operation
   * @throws PublishException if the publish process failed
   */
  abstract public void publish(final PublishOptions publishOptions)
    throws PublishException;

  /**
   * If this content provider has version labels, this method will return the
   * list of version label infos.
   * 
   * @return the list of version label infos or an empty list
   */
  abstract public List<VersionLabelInfo> getVersionLabels();

  /**
   * If this content provider has version labels, this method will return the
   * list of version label infos, optionally filtered by the comparability
   * expression passed in as {@code versionLabel}. If {@code versionLabel} is
   * {@code null}, then no comparability filtering is done. If it is
   * non-{@code null} a version compatibility comparison is done to
   * {@code versionLabel} using the content repository provider.
   * 
   * @param versionLabel the version compatibility expression
   * @return the list of filtered version label infos or an empty list
   */
  abstract public List<VersionLabelInfo> getVersionLabels(String versionLabel);

  /**
   * If this content provider has a catalog built for the bound mobile
   * customization project, this method will return that catalog.
   * 
   * @return the current catalog associated with this content repository
   */
  abstract public Catalog getCatalog();

  /**
   * Returns the catalog that matches {@code versionLabel} or the first catalog
   * that is compatible with it. The complex scenario here is every published
   * version label is unique, including when the application versions are
   * identical. However, compatible application version (or customization
   * version) changes do not change the latest catalog. So the versionLabel
   * parameter can be thought of as an "eventual" or "preferred" version label.
   * With that in mind, there could be intermediate "soft publish" events in the
   * moblie customization project that did not change the latest catalog. If any
   * intermediate catalog is requested, the catalog used as it previous version
   * updates rolling forward.
   * 
   * @param versionLabel the version label of the catalog you are interested in
   * @throws CatalogNotFoundException if the version label specified could not be
   *           found
   * @throws NoContentAvailableException if the repository is empty, there is
   *           nothing to read
   * @throws IncompatibleVersionException if the version label specified is
   *           incompatible with the current version label
   * @return the catalog, which will be set up to support the version label
   *         specified as an "eventual" or "preferred" version label
   */
  abstract public Catalog getCatalog(String versionLabel)
    throws CatalogNotFoundException, NoContentAvailableException,
           IncompatibleVersionException;

  /**
   * Returns the latest catalog as long as its version labels and
   * customizationVersion are compatible with the compatibleApplicationVersion
   * specified. This follows the same logic as getCatalog does.
   * 
   * @param compatibleApplicationVersion the version label of the catalog you are
   *          interested in
   * @throws CatalogNotFoundException if a catalog for the compatible
   *           application version could not be found.
   * @throws NoContentAvailableException if no catalog has been yet been written
   *           for the content repository
   * @throws IncompatibleVersionException if a latest catalog is found but
   *           compatibleApplicationVersion is not compatible with the
   *           applicationCompatibilityExpression contained in the catalog
   *           determined by the customizationVersion
   * @return the latest catalog compatible with compatibleApplicationVersion
   */
  abstract public Catalog getLatestCatalog(String compatibleApplicationVersion)
    throws CatalogNotFoundException, NoContentAvailableException,
           IncompatibleVersionException;

  /**
   * Returns the latest catalog as long as the compatibleApplicationVersion is
   * compatible with the customization.version specified. This follows the same
   * logic as getCatalog does.
   * 
   * @param customizationVersion the customization version catalog you are
   *          interested in
   * @throws CatalogNotFoundException if a catalog for the compatible
   * @throws NoContentAvailableException if the repository is empty, there is
   *           nothing to read
   * @throws IncompatibleVersionException if the versions that match the
   *           customizationVersion are incompatible with
   *           compatibleApplicationVersion
   * @return the latest catalog compatible with compatibleApplicationVersion
   */
  abstract public Catalog getLatestCatalog(String customizationVersion,
                                           String compatibleApplicationVersion)
    throws CatalogNotFoundException, NoContentAvailableException,
           IncompatibleVersionException;

  /**
   * Same as the read-only {@code Catalog} API, will give you a view of the
   * content repository based off the latest version label info and the files it
   * contains. {@code Resource#save} will save the file to the latest version
   * label info (the version that will be published). If no version label exists
   * yet, the next call to {@code #publish} will create one.
   * 
   * @param path the path of the resource you're looking for
   * @return the Resource (if loaded, contents are immediately saved,
   *         "writethrough" is active)and {@code null} if the resource couldn't
   *         be found.
   */
  abstract public Resource getResource(String path);

  /**
   * Same as {@code #getResource}, however if the resource cannot be found a new
   * empty in-memory Resource is instantiated.
   * 
   * @param path the path of the resource you're looking for
   * @return the Resource (if loaded, contents are immediately saved,
   *         "writethrough" is active)and {@code null} if the resource couldn't
   *         be found.
   */
  abstract public Resource getOrCreateResource(String path);

  /**
   * Returns the MutableContentMetadata for the {@code ContentRepository}.
   * 
   * @return the MutableContentMetadata for the {@code ContentRepository}.
   */
  abstract public MutableContentMetadata getMetadata();

  /**
   * Provider-defined. Cache group provides for managing each resource in the
   * repository within a logical grouping. Purging a cache can be done for all
   * references in the repository using the cache group. Returns the cache group
   * name for the repository. This method is really only applicable for
   * persistent file-based providers. By default this method returns
   * "__DEFAULT__"
   * 
   * @return the cache group name
   */
  public String getContextCacheGroup() {
    // Subclasses that do not group caches all share this same group name.
    return "__DEFAULT__";
  } // getContextCacheGroup

  /**
   * Provider defined. Marks the version label as inactive and will fire
   * {@code CatalogEvent.Type.DEACTIVATE} to inform the provider that this
   * version label is no longer needed.
   * 
   * @param versionLabel the version label you want to deactivate
   * @throws IllegalStateException if this operation is invoked and the
   *           repository you're running against is not writeable
   * @return the list of version labels that were affected
   */
  abstract public List<VersionLabelInfo> deactivateVersionLabels(String versionLabel);

  /**
   * Provider defined. Marks the version label as active and will fire
   * {@code CatalogEvent.Type.ACTIVATE} to inform the provider that this version
   * label is now " Active". To promote a catalog, simply activate it.
   * 
   * @param versionLabel the version label you want to activate
   * @throws IllegalStateException if this operation is invoked and the
   *           repository you're running against is not writeable
   * @return the list of version labels that were affected
   */
  abstract public List<VersionLabelInfo> activateVersionLabels(String versionLabel);

  /**
   * Fires an event to all the listeners attached to this content repository
   * provider. This method is called from inside the {@code ContentRepository}
   * implementations, but is reserved to be accessed by the internal packages of
   * the content repository provider allowing outside listeners to be notified
   * that an event has occurred
   * 
   * @param catalogVersion the version of the catalog that this event happened
   *          on.
   * @param eventType the type of event that occurred
   */
  final protected void fireCatalogEvent(String catalogVersion,
                                        CatalogEvent.Type eventType) {
    // This repository is passed as the event source so listeners can tell which repository fired
    // the event.
    CatalogEvent event = new CatalogEvent(this, catalogVersion, eventType);
    // Events are delivered through the owning provider, which keeps the listener list. A null
    // provider from the constructor would make this throw NullPointerException.
    getProvider().__fireEvent(event);
  } // fireCatalogEvent

  /**
   * Returns the provider for this content repository
   * 
   * @return the provider for this content repository
   */
  protected ContentRepositoryProvider getProvider() {
    // The provider is fixed at construction and is never reassigned.
    return this._provider;
  } // getProvider

  /**
   * Constructor
   * 
   * @param parent the parent content repository provider
   */
  protected ContentRepository(ContentRepositoryProvider parent) {
    super();
    this._provider = parent;
  } // constructor
    
  /**
   * Set once in the constructor. Static get, attachListener and similar methods look up the
   * globally bound provider instead of this field.
   */
  private final ContentRepositoryProvider _provider;
}
