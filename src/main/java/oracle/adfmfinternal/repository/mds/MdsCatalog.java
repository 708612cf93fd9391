package oracle.adfmfinternal.repository.mds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.metadata.ContentMetadata;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;
import oracle.mds.core.MDSSession;

/**
 * MDS-based content repository catalog.
 */
public final class MdsCatalog extends Catalog
{
  @Override
  public String getVersionLabel()
  {
    return _versionLabel;
  }

  @Override
  public String getApplicationVersion()
  {
    return _applicationVersion;
  }

  @Override
  public String getCustomizationVersion()
  {
    return _custVersion;
  }

  @Override
  public String getDescription()
  {
    return _description;
  }

  @Override
  public long getTimestamp()
  {
    return _timestamp;
  }

  @Override
  public Collection<Reference> getReferences()
  {
    return _references.values();
  }

  @Override
  public Reference getReference(String path)
  {
    return _references.get(path);
  }

  /**
   * Gets the file reference identified by repository path and timestamp.
   * Returns null if no version of the reference matches the timestamp,
   * or if this is a sandbox-based catalog.
   * @param path catalog reference path
   * @param timestamp reference timestamp  
   * @return file reference
   */
  @Override
  final public Reference getReference(String path, long timestamp)
  {
    // Sandbox catalogs keep no version history, so a timestamp lookup cannot be answered and null
    // is returned before any reference is looked up.
    if (_fromSandboxedRepository)
      return null;
    
    // The cast holds because both constructors store references built by the repository; a
    // non-MdsReference value here would fail with ClassCastException.
    MdsReference ref = (MdsReference)getReference(path);
    if (ref == null)
     return null;

    if (ref.getTimestamp() == timestamp)
      return ref;
    
    // Previous versions are ordered most recent first, so the first timestamp match is returned;
    // the current version was already checked above and is not in this list.
    for (Reference previousRef : ref.getPreviousVersions()) {
      if (previousRef.getTimestamp() == timestamp)
        return previousRef;
    }

    return null;
  }

  /**
   * Gets content changes, between this catalog and the specified version.
   * @param previousVersionLabel version label containing the previous version of the content resources.
   * For sandbox-based catalogs all references in this catalog are returned; otherwise it must not be null.
   * @return collection of changed references
   * @throws CatalogNotFoundException Thrown when the catalog was not found for previousVersionLabel
   */
  @Override
  public Collection<Reference> getChangedReferences(String previousVersionLabel) 
    throws CatalogNotFoundException
  {
    // This runs before the null check below, so a null label falls through to the sandbox or
    // null-label handling instead of throwing here; equals on a null argument returns false.
    if (getVersionLabel().equals(previousVersionLabel)) {
      // If we compare to ourselves, nothing changed:
      return Collections.emptyList();
    }
    
    MdsContentRepository repos = _reposRef.get();
    if (repos == null)
      throw new IllegalStateException("Could not reach the content repository for this application");
    
    // For a sandbox the call below only proves the previous label exists, throwing
    // CatalogNotFoundException if not; every reference is then reported as changed.
    if (_fromSandboxedRepository) {
      // Verify that catalog exists
      repos.getCatalog(previousVersionLabel);
      // Sandbox-based catalogs always contain changed references. Anything that was not deleted is
      // a valid reference
      return getReferences();
    }
    
    if (previousVersionLabel == null)
      throw new IllegalArgumentException("Previous version label must be specified.");
    
    if (getVersionLabel().equals(previousVersionLabel)) {
      // If we compare to ourselves, nothing changed:
      return Collections.emptySet();
    }
    
    // Use cached results if possible
    ConcurrentMap<String, Set<String>> diffCache = _getDiffCache();
    // Two threads may both miss here and both compute the diff; putIfAbsent keeps only the first
    // result so every caller sees the same set.
    Set<String> diffReferences = diffCache.get(previousVersionLabel);
    if (diffReferences == null) {
      // Differences were never computed. Go compute them and stuff them in the cache
      diffReferences = repos.__getDiffFromCatalog(this, previousVersionLabel);
      Set<String> old = diffCache.putIfAbsent(previousVersionLabel, diffReferences);
      if (old != null) {
        // Someone else beat us to the cache. Keep theirs
        diffReferences = old;
      }
    }
    
    // An empty diff skips the scan of every reference below.
    if (diffReferences.isEmpty())
      return Collections.emptySet();
    
    // Now transform the returned set of paths into a collections of references
    Collection<Reference> references = new ArrayList<Reference>(diffReferences.size());
    // The scan iterates this catalog, so paths present in the diff but absent here, such as
    // deleted resources, yield no reference. Results come out in path order because the map is a
    // TreeMap.
    for (Reference r : this) {
      if (diffReferences.contains(r.getPath())) {
        references.add(r);
      }
    }

    // Return immutable collection
    return Collections.unmodifiableCollection(references);
  }

  @Override
  public ContentMetadata getMetadata()
  {
    return _metadata;
  }

  /**
   * Returns a collection with all customized references for this catalog.
   */
  public Collection<Reference> getAllCustomizedReferences()
  {
    MdsContentRepository repos = _reposRef.get();
    if (repos == null)
      throw new IllegalStateException("Could not reach the content repository for this application");
    
    ArrayList<Reference> customizedReferences = new ArrayList<Reference>();
    for (Reference reference : getReferences()) {
      // A session is fetched for each reference and the call fails when no session is available,
      // so an empty catalog is the only case that runs without one.
      if (repos.__isCustomized(reference.getPath(), RepositoryInternalUtils.getMdsSessionOrFail())) {
        customizedReferences.add(reference);
      }
    }

    return Collections.unmodifiableCollection(customizedReferences);
  }


  /**
   * Creates a new catalog based on this version and a new changelog.
   * @param repos content repository
   * @param contentVersion new content version for this catalog.
   * @param changedPaths changed paths for the new version.
   * @throw IllegalStateException If called on a sandbox-based catalog.
   * @return New catalog
   */
  MdsCatalog __applyMdsChangeLog(MdsContentRepository repos, MdsContentVersion contentVersion, Set<String> changedPaths)
  {
    // Sandbox catalogs have no content version, so applying a changelog would build references
    // around a null version.
    if (_fromSandboxedRepository)
      throw new IllegalStateException("Cannot apply changelog to sandbox catalog");
    // Modify the reference map with the updated references
    Map<String, Reference> refs = new HashMap<String, Reference>(_references);
    for (String path : changedPaths) {
      // get any previous value for the reference. Keep it for the version history
      Reference existing = refs.get(path);
      List<MdsReference> previousVersions = null;
      if (existing != null) {
        // The existing reference becomes the most recent previous version
        List<MdsReference> existingVersions = ((MdsReference)existing).getPreviousVersions();
        // Example: if the existing reference has versions [v2, v1], the new list is [current, v2,
        // v1], keeping the most-recent-first order that getReference(path, timestamp) relies on.
        previousVersions = new ArrayList<MdsReference>(existingVersions.size() + 1);
        previousVersions.add((MdsReference)existing);
        previousVersions.addAll(existingVersions);
        previousVersions = Collections.unmodifiableList(previousVersions);
      }
      else {
        // new resource
        previousVersions = Collections.emptyList();
      }
      // Every changed path, including one new to the catalog, receives the new content version's
      // timestamp and customization version.
      refs.put(path, new MdsReference(repos, contentVersion, path, previousVersions));
    }
    return new MdsCatalog(repos, contentVersion, refs);
  }

  /**
   * Gets metadata for a resource. 
   * @param path Content resource path.
   * @param key metadata key
   * @return metadata value (null if not available)
   */
  private String _getResourceMetadata(String path, ContentMetadata.MetadataKey key)
  {
    // If this catalog does not contain that reference,
    // then it has no metadata:
    if (getReference(path) == null)
      return null;
    
    MdsContentRepository repos = _reposRef.get();
    if (repos == null)
      throw new IllegalStateException("Could not reach the content repository for this application");
    
    // Open a session using the same content version as this catalog.
    MDSSession mdsSession = repos.__getMdsSessionForContentVersion(__getContentVersion());
    return repos.__getResourceMetadata(mdsSession, key, path);
  }

  MdsContentVersion __getContentVersion()
  {
    return _contentVersion;
  }

  private ConcurrentMap<String, Set<String>> _getDiffCache()
  {
    // The cache is created on first use; compareAndSet makes sure only one map is ever installed,
    // and a losing thread rereads the winner's map, which is never reset to null.
    ConcurrentMap<String, Set<String>> diffCache = _diffs.get();
    if (diffCache == null) {
      diffCache = new ConcurrentHashMap<String, Set<String>>();
      if (_diffs.compareAndSet(null, diffCache)) {
        // The cache was successfully installed. Return it
        return diffCache;
      }
      // Someone else installed a cache. Grab it instead
      diffCache = _diffs.get();
    }
    
    return diffCache;
  }

  /**
   * Creates a catalog based on a sandbox (backed by memory)
   * @param repos catalog repository instance
   * @param references catalog content references
   * @param sandboxName sandbox name.
   * @param timestamp timestamp for this catalog. It must be equivalent to the last update timestamp for the provisioned application.
   * @param applicationVersion Application version. It must be equivalent to the ADFmf application version
   * of the provisioned application that this sandboxed repository contains.
   */
  MdsCatalog(MdsContentRepository repos, Map<String, Reference> references, String sandboxName, long timestamp, String applicationVersion)
  {
    // The repository is held weakly, so a catalog does not keep it alive; methods that need it
    // throw once it has been collected.
    _reposRef = new WeakReference<MdsContentRepository>(repos);
    _contentVersion = null;
    _fromSandboxedRepository = true;
    _versionLabel = sandboxName;
    _description = sandboxName;
    _timestamp = timestamp;
    _applicationVersion = applicationVersion;
    // Sandbox catalogs use the timestamp as decimal text for their customization version, matching
    // sandbox references and version label info.
    _custVersion = "" + timestamp;

    // Keep the references sorted by path
    SortedMap<String, Reference> sortedReferences = new TreeMap<String, Reference>(references);
    _references = Collections.unmodifiableMap(sortedReferences);
  }

  MdsCatalog(MdsContentRepository repos, MdsContentVersion version, Map<String, Reference> references)
  {
    _reposRef = new WeakReference<MdsContentRepository>(repos);
    _contentVersion = version;
    _fromSandboxedRepository = false;
    // A null label or version here throws NullPointerException.
    _versionLabel = version.getLabel().getName();
    _description = version.getDescription();
    _timestamp = version.getTimestamp();
    _applicationVersion = version.getApplicationVersion();
    _custVersion = version.getCustomizationVersion();

    // Keep the references sorted by path
    SortedMap<String, Reference> sortedReferences = new TreeMap<String, Reference>(references);
    _references = Collections.unmodifiableMap(sortedReferences);
  }
  
  private final WeakReference<MdsContentRepository> _reposRef;
  private final Map<String, Reference> _references;
  
  private final String _versionLabel;
  private final String _description;
  private final long _timestamp;
  private final String _applicationVersion;
  private final String _custVersion;
  private final MdsContentVersion _contentVersion;
  private final boolean _fromSandboxedRepository;

  // Lazily created cache of changed paths, keyed by previous version label.
  // Installed atomically since several threads may compute diffs concurrently.
  private final AtomicReference<ConcurrentMap<String, Set<String>>> _diffs = new AtomicReference<ConcurrentMap<String, Set<String>>>();  

  //--------------------------------------------------------------------------
  // MdsContentMetadata inner class
  //--------------------------------------------------------------------------
  private final class MdsContentMetadata extends ContentMetadata
  {
    @Override
    public String getResourceMetadata(String path, MetadataKey key)
    {
      return _getResourceMetadata(path, key);
    }
  }
  private final MdsContentMetadata _metadata = new MdsContentMetadata();
}
