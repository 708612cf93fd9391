/*
 * Keeps a mobile application's resources in an MDS store and publishes snapshots of them as MDS
 * version labels, which clients read back as catalogs. Every resource lives under a path built
 * from a base location, a content directory and the encoded application id. Each label's
 * description packs the application version, customization version, cache group, description and
 * compatibility expression, and that text is parsed back into per-cache-group version lists
 * ordered by label creation time. A catalog is fetched first under the read lock without building
 * it; on a miss the lookup runs again under the write lock, which lets it build catalogs from the
 * oldest version forward using MDS diffs. The deactivated-label map is loaded lazily, written as a
 * streamed object, and replaced when another process writes a newer revision; while a sandbox is
 * set, listings and catalogs come from the live resources instead of labels.
 */
package oracle.adfmfinternal.repository.mds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adf.share.ADFConfig;
import oracle.adf.share.ADFContext;
import oracle.adf.share.mds.MDSTransContext;
import oracle.adf.share.mds.MDSTransManager;
import oracle.adf.share.mds.MDSTransResetListener;
import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.event.CatalogEvent;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmf.repository.metadata.ContentMetadata.MetadataKey;
import oracle.adfmf.repository.metadata.MutableContentMetadata;
import oracle.adfmf.repository.plugin.DefaultVersionCompatibilityPlugin;
import oracle.adfmf.repository.plugin.VersionCompatibilityContext;
import oracle.adfmf.repository.plugin.VersionCompatibilityPlugin;
import oracle.adfmfinternal.repository.RepositoryConstants.LabelInfo;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;
import oracle.mds.change.ChangeType;
import oracle.mds.config.CustClassListMapping;
import oracle.mds.config.CustConfig;
import oracle.mds.core.ExtendedMetadata;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataExistsException;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.core.Predicate;
import oracle.mds.core.SessionOptions;
import oracle.mds.core.StreamedObject;
import oracle.mds.cust.CacheHint;
import oracle.mds.cust.CustClassList;
import oracle.mds.cust.CustomizationClass;
import oracle.mds.exception.MDSException;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.Namespace;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.DocumentExistsException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.PTransaction;
import oracle.mds.query.CustLayerFilter;
import oracle.mds.transfer.CustOption;
import oracle.mds.transfer.TransferOption;
import oracle.mds.transfer.TransferOptions;
import oracle.mds.transfer.TransferUnit;
import oracle.mds.transfer.TransferUnitList;
import oracle.mds.transfer.VersionTransferUnitList;
import oracle.mds.versioning.Label;
import oracle.mds.versioning.LabelUsage;
import oracle.mds.versioning.VersionContext;
import oracle.mds.versioning.VersionHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * ContentRepository implemented using MDS
 */

public final class MdsContentRepository extends ContentRepository {

      /**
       * Application id as passed to the first constructor, or read from the id attribute of the
       * project document in the second.
       */
      private final String _applicationId;

      /**
       * Encoded form of the application id from safeBase64Encode; it appears in every resource
       * path, in the label prefix and in the deactivated-versions file name.
       */
      private final String _encodedAppId;

      /**
       * When non-null, getCatalog and getVersionLabels use the live resource listing, and _publish
       * and _setActivationForLabels skip their label work; changed through setSandbox.
       */
      private String _sandbox;

      /**
       * Namespace against which labels are created, listed and turned into version contexts.
       */
      private final Namespace _mdsNamespace;

      /**
       * Base MDS path; _buildResourcePath puts a content directory such as "source/" right after
       * it with no separator of its own.
       */
      private final String _mdsLocation;

      /**
       * Extended-metadata view of resources that delegates to __getResourceMetadata and
       * _setResourceMetadata using the calling thread's MDS session.
       */
      private final MutableContentMetadata _metadata = new MdsMutableContentMetadata();

      /**
       * Random 10-character id created per instance; written into label documents and into the
       * deactivated-versions map as the source of a change.
       */
      private final String _sourceId;

      /**
       * Directory where TemporaryFileCache spools binary contents, so one payload can be read once
       * for a digest and again for saving.
       */
      private final File _tempDirectory;

      // Only use control locks encapsulated in the lock objects - do not
      // lock on *this for any form of synchronization.
      private final ReentrantReadWriteLock _reposLock = new ReentrantReadWriteLock();

      /**
       * Read view of _reposLock; held while cached versions and catalogs are only read.
       */
      private final Lock _reposReadLock = _reposLock.readLock();

      /**
       * Write view of _reposLock; needed to rebuild versions, insert catalogs or change
       * deactivation state, and checked with isHeldByCurrentThread during lock upgrades.
       */
      private final ReentrantReadWriteLock.WriteLock _reposWriteLock = _reposLock.writeLock();

      // All members in this section are protected by the repository lock.

      // MDS tracks the version state across VMs since it evicts data from its
      // cache. However, the logic to actually convert a list of Labels and
      // generate the resources for a version is based in Java APIs that are
      // encapsulated by all the catalogs in the system. In order to reduce
      // generation cost and open a path to changed resource rules, we have
      // local
      // caches of the complex catalog logic.

      // This map tracks if the version state might be stale. If the map has
      // an
      // entry for a given cache group, it means the latest versions list is
      // up-to-date for the current process, and the catalog diff for any one of
      // those versions is consistent.
      private final ConcurrentMap<String, Boolean> _staleVersionTracker =
        new ConcurrentHashMap<String, Boolean>();

      /**
       * Per cache group, the versions ordered oldest to newest; _recalculateVersions replaces a
       * group's list as a whole with an unmodifiable list.
       */
      private Map<String, List<MdsContentVersion>> _existingLabelVersions =
        new HashMap<String, List<MdsContentVersion>>();

      // The value of the inner map is lazily populated.
      private Map<String, Map<String, MdsCatalog>> _catalogs = new HashMap<String, Map<String, MdsCatalog>>();

      /**
       * Equals "mafmr" + lineage + "." + encoded id + "."; each label this repository creates
       * starts with it, and label listing and acceptance filter on it.
       */
      private String _labelPrefix;


    /**
     * Maps a deactivated label name to the time it was deactivated, and also holds the bookkeeping
     * keys revision, timestamp, versionLabel, deactivated, source and appId; null until first
     * loaded. Label names begin with "mafmr", so they do not collide with those keys.
     */
    private Map<String, String> _deactivatedVersionsInfo = null;
    /**
     * Revision of the map last loaded or written here; a local change adds one, and files written
     * by other processes are compared against it.
     */
    private int _deactivatedVersionsInfoRevision = 0;
    /**
     * Write time in milliseconds that goes with that revision; it decides between two files
     * carrying the same revision.
     */
    private long _deactivatedVersionsInfoTimestamp = 0;
    /**
     * Three random characters kept in the project document; as part of the label prefix it decides
     * which labels this instance can see.
     */
    private final String _currentVersionLineage;


      // Pluggability support for custom version compatibility plugin
      private transient volatile VersionCompatibilityPlugin _versionCompatibilityPlugin;

      /**
       * Root attribute of a proxy document that holds the MDS path of the content: the streamed
       * binary for binary resources, or the XML source path for new XML resources.
       */
      private static final String _RESOURCE_LOC_ATTR = "location";

      /**
       * Root attribute set to "true" on proxy documents of resources created outside import;
       * __isCustomized reports it.
       */
      private static final String _NEW_RESOURCE_ATTR = "newResource";

      /**
       * Project document attribute that stores the version lineage.
       */
      private static final String _VERSION_LINEAGE_ATTR = "versionLineage";

      /**
       * Goes in front of each non-empty layer value in a cache group name.
       */
      private static final String _CACHE_GROUP_LAYER_VAL = "__V__";

      /**
       * Goes between layers in a cache group name; for example, layers site=["a"] and
       * role=["x","y"] give site__V__a__SEP__role__V__x__V__y.
       */
      private static final String _CACHE_GROUP_SEP = "__SEP__";
      
      //Deactivated version label attributes 
      private static final String _REVISION = "revision";
      
      /**
       * Map key for the write time of the deactivated-versions map.
       */
      private static final String _TIMESTAMP = "timestamp";
      
      /**
       * This key and the next three are written by _setActivationForLabel to describe the most
       * recent change recorded in the map.
       */
      static final String __VERSIONLABEL = "versionLabel";
      
      static final String __DEACTIVATED = "deactivated";
      
      static final String __SOURCE = "source";
      
      static final String __APPID = "appId";
      
      
      
      private static final Logger _LOGGER =
        Logger.getLogger(MdsContentRepository.class.getName());

    @Override
    public String getApplicationId() {
        return _applicationId;
    }

    /**
     * Imports each ZIP entry and then publishes, holding the write lock across both steps, so any
     * lookup that takes the repository lock waits until the import is labeled.
     */
    @Override
    public void importResources(ImportOptions io) throws UpdateException,
                                                         PublishException {
        try {
            ZipInputStream importStream = io.getSourceStream();
            // This PublishException is caught by the outer handler below and surfaces as an
            // UpdateException.
            if (importStream == null) {
                throw new PublishException("The import source cannot be null");
            }
            MDSSession mdsSession =
                RepositoryInternalUtils.getMdsSessionOrFail();
            // The write lock is reentrant, so _publish can take it again on this thread.
            _reposWriteLock.lock();
            try {
                try {
                    _handleResourceImport(mdsSession, importStream, io);
                }
                finally {
                    // Closed here because CloseGuardStream ignores the close calls made while each
                    // entry is saved; this runs even when saving an entry fails.
                    importStream.close();
                }
                
                // isImport true makes _publish edit the base manifest, give the label the
                // "__NO_CACHE_GROUP__" group, and clear staleness for every group.
                _publish(io.getVersionCompatibilityExpression(),
                         io.getPublishOptions(),
                         true);
            }
            finally {
                _reposWriteLock.unlock();
            }
        }
        catch (Exception e) {
            // Every failure, including PublishException from _publish, is wrapped in
            // UpdateException.
            throw new UpdateException("Import was not successful", e);
        }
    }

    @Override
    public void publish(PublishOptions options) throws PublishException {
        // Options are required because _publish reads the description from them before doing
        // anything else.
        if (options == null) {
            throw new IllegalArgumentException("Publish options were missing.");
        }
        // A null expression makes _publish take the compatibility expression from the base
        // manifest, or failing that from the latest label.
        _publish(null, options, false);
    }

    /**
     * Returns the paths of the resources that exist in the repository.
     */
    @Override
    public Collection<String> getResourceListing() {
        // Lists the source directory of this application; the sandbox value is passed along to the
        // listing call.
        return _getContents("%");
    }

    /**
     * Returns the resource for the given path, or {@code null} if the path does not
     * exist.
     * 
     * @param path the application-relative path of the resource
     * @return the resource if found, otherwise null
     */
    @Override
    public Resource getResource(String path) {
        // For an XML path that does not exist, the result is null; for a binary path a resource is
        // returned either way, flagged new when no binary exists.
        return _getResource(path, false);
    }

    @Override
    public Resource getOrCreateResource(String path) {
        // For a missing XML path this yields a resource over a new empty namespace-aware document
        // flagged as new.
        return _getResource(path, true);
    }

    @Override
    public List<VersionLabelInfo> getVersionLabels() {
        // Read lock taken once here; _getVersions may trade it briefly for the write lock to
        // rebuild the list.
        _reposReadLock.lock();
        try {
            // Versions of the current cache group, oldest first.
            List<MdsContentVersion> versions = _getVersions();
            if (_sandbox == null && versions.isEmpty()) {
                return Collections.emptyList();
            }
            List<VersionLabelInfo> versionLabelInfos =
                new ArrayList<VersionLabelInfo>(versions.size());

            for (MdsContentVersion version : versions) {
                versionLabelInfos.add(new MdsVersionLabelInfo(version));
            }
            // need to add sandbox after generating the listing from the
            // authoritative state of the server
            if (_sandbox != null) {
                // Needs an MDS session only to read the base manifest's version for the sandbox
                // entry.
                MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
                String sandBoxMdVersion = _determineApplicationVersionFromBaseManifestFile(mdsSession);
                if ("__NO_VERSION__".equals(sandBoxMdVersion)) {
                    // this will have the effect of not establishing
                    // a lower bound for requesting API-matched versions
                    sandBoxMdVersion = null;
                }
                // The sandbox has no label, so its entry is timestamped with the time of this call
                // and comes last in the list.
                long timestamp = System.currentTimeMillis();
                versionLabelInfos.add(new MdsVersionLabelInfo(_sandbox,
                                                              sandBoxMdVersion,
                                                              timestamp));
            }
            return Collections.unmodifiableList(versionLabelInfos);
        }
        finally {
            _reposReadLock.unlock();
        }
    }


    /**
     * Builds a catalog from the resources listed right now, without labels or the repository lock;
     * each reference carries the same timestamp, and the base manifest's version becomes the
     * catalog's application version.
     */
    private Catalog getSandboxCatalog() {
        _LOGGER.severe("TRACE:::: Serving sandbox " + _sandbox );
        System.out.println("TRACE:::: Serving sandbox " + _sandbox );
        MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
        // the sandbox timestamp approximates the time the catalog was requested
        long timestamp = System.currentTimeMillis();
        // The listing passes _sandbox along, so it reflects the sandbox's contents.
        Collection<String> baseResources = getResourceListing();
        HashMap<String, Reference> references = new HashMap<String, Reference>();
        for (String p : baseResources) {
            _LOGGER.finer("mr-log-baseResource = " + p + "timestamp = "
                          + timestamp);
            // References here are built from a timestamp rather than from a content version.
            references.put(p, new MdsReference(this, p, timestamp));
        }

        String applicationVersion =
            _determineApplicationVersionFromBaseManifestFile(mdsSession);
        // "__NO_VERSION__" means the base manifest is missing or has no version attribute; such a
        // catalog has no application version.
        if ("__NO_VERSION__".equals(applicationVersion)) {
            applicationVersion = null;
        }
        _LOGGER.finer("mr-log-applicationVersion = " + applicationVersion);

        // The catalog is named by the sandbox string instead of a label.
        Catalog catalog = new MdsCatalog(this, references, _sandbox, timestamp, applicationVersion);
        _LOGGER.severe("TRACE:::: Done Serving Sandbox catalog" ); 

        return catalog;
    }

    /**
     * Serves the newest published version's catalog through the two-phase lookup, then resets the
     * thread's MDS session.
     */
    private Catalog getPublishedCatalog() {
        _LOGGER.severe("TRACE:::: Serving PUBLISHED Catalog" ); 
        System.out.println("TRACE:::: Serving Published Catalog");
        _LOGGER.fine("mr-log-getCatalog");
        Catalog catalog = null;
        // Computed before locking because it depends only on the session's customization classes,
        // not on repository state.
        String cacheGroup = getContextCacheGroup(false);
        _reposReadLock.lock();
        try {
            // Returns the last version in the list; throws IllegalStateException when this cache
            // group has no versions.
            MdsContentVersion latest = _findVersion(null);
            _LOGGER.severe("TRACE:::: mr-log-Latest Version Label = " + latest.getLabel() +
                                        " Desc = " + latest.getDescription() +
                                        " Customization Version = " + latest.getCustomizationVersion() +
                                        "Appl Version = " + latest.getApplicationVersion() +
                                        " VersionCompatibilityExpression = " + latest.getVersionCompatibilityExpression() +
                                        " Timestamp = " + latest.getTimestamp());
            System.out.println("TRACE:::: mr-log-Latest Version Label = " + latest.getLabel() +
                                        " Desc = " + latest.getDescription() +
                                        " Customization Version = " + latest.getCustomizationVersion() +
                                        "Appl Version = " + latest.getApplicationVersion() +
                                        " VersionCompatibilityExpression = " + latest.getVersionCompatibilityExpression() +
                                        " Timestamp = " + latest.getTimestamp());
            _LOGGER.fine("mr-log-Latest Version Label = " + latest.getLabel() +
                                        " Desc = " + latest.getDescription() +
                                        " Customization Version = " + latest.getCustomizationVersion() +
                                        "Appl Version = " + latest.getApplicationVersion() +
                                        " VersionCompatibilityExpression = " + latest.getVersionCompatibilityExpression() +
                                        " Timestamp = " + latest.getTimestamp());

            // true means look up only; null signals that the catalog still has to be built.
            catalog = _getOrCalculateCatalog(cacheGroup, latest,
                                             true);
        } finally {
            _reposReadLock.unlock();
        }

        // On a miss the read lock is already released, since ReentrantReadWriteLock cannot upgrade
        // a held read lock to the write lock.
        if (catalog == null) {
            _LOGGER.severe("TRACE:::: 1111");
            System.out.println("TRACE:::: 1111");
            _reposWriteLock.lock();
            try {
                // Looked up again because another thread may have published between releasing the
                // read lock and getting the write lock.
                MdsContentVersion latest = _findVersion(null);
                _LOGGER.severe("TRACE:::: mr-log-Latest Version Label = " + latest.getLabel() +
                                            " Desc = " + latest.getDescription() +
                                            " Customization Version = " + latest.getCustomizationVersion() +
                                            "Appl Version = " + latest.getApplicationVersion() +
                                            " VersionCompatibilityExpression = " + latest.getVersionCompatibilityExpression() +
                                            " Timestamp = " + latest.getTimestamp());
                System.out.println("TRACE:::: mr-log-Latest Version Label = " + latest.getLabel() +
                                            " Desc = " + latest.getDescription() +
                                            " Customization Version = " + latest.getCustomizationVersion() +
                                            "Appl Version = " + latest.getApplicationVersion() +
                                            " VersionCompatibilityExpression = " + latest.getVersionCompatibilityExpression() +
                                            " Timestamp = " + latest.getTimestamp());

                // false lets the catalog, and any missing catalogs of earlier versions, be built
                // and cached.
                catalog = _getOrCalculateCatalog(cacheGroup, latest,
                                                 false);
            } finally {
                _reposWriteLock.unlock();
            }
        }
        // Runs after both the cached and the built path.
        RepositoryInternalUtils.resetMdsSession();
        return catalog;
    }

    /**
     * Uses the sandbox catalog whenever _sandbox is set and the latest published catalog
     * otherwise.
     */
    @Override
    public Catalog getCatalog() {
        _LOGGER.severe("TRACE:::: getCatalog(). Sandbox is " + _sandbox ); 
        System.out.println("TRACE:::: getCatalog()  - Sandbox is " + _sandbox);
        Catalog catalog = null;
        if(_sandbox != null) {
            catalog = getSandboxCatalog();
        } else {
            catalog = getPublishedCatalog();
        }
        return catalog;
    }

    @Override
    public Catalog getCatalog(String versionLabel) throws CatalogNotFoundException {
        _LOGGER.finer("mr-log-versionLabel = " + versionLabel);
        // The sandbox name is compared to the label before any version lookup, so a sandbox named
        // like a published label shadows that label.
        if (versionLabel == null) {
            throw new IllegalArgumentException("The version label must not be null.");
        }
        if ((_sandbox != null) && (_sandbox.equals(versionLabel))) {
            return getCatalog();
        }

        Catalog catalog = null;
        // Non-logging variant of the cache group computation.
        String cacheGroup = getContextCacheGroup();
        _reposReadLock.lock();
        try {
            // null means the label is not among this cache group's versions, which surfaces as
            // CatalogNotFoundException.
            MdsContentVersion version = _findVersion(versionLabel);
            if (version == null) {
                throw new CatalogNotFoundException("Could not find version label.");
            }
            catalog = _getOrCalculateCatalog(cacheGroup, version, true);
        } finally {
            _reposReadLock.unlock();
        }
        // Same write-locked retry as getPublishedCatalog, repeating the lookup because the version
        // list may have changed in between.
        if (catalog == null) {
            _reposWriteLock.lock();
            try {
                MdsContentVersion version = _findVersion(versionLabel);
                if (version == null) {
                    throw new CatalogNotFoundException("Could not find version label.");
                }
                catalog = _getOrCalculateCatalog(cacheGroup, version, false);
            } finally {
                _reposWriteLock.unlock();
            }
        }

        // TODO verify the test - do we need to transfer to new session? See getCatalog

        return catalog;
    }

    /**
     * A null start label means the version is chosen by compatibility alone, with no
     * customization-progress check.
     */
    @Override
    public Catalog getLatestCatalog(String applicationVersion) throws CatalogNotFoundException, NoContentAvailableException, IncompatibleVersionException {
        
        return getLatestCatalog(applicationVersion, null);
     }

    /**
     * Returns the catalog of the newest non-deactivated version that the compatibility plugin
     * accepts for the given application version; a sandbox whose manifest version matches takes
     * precedence.
     */
    @Override
    public Catalog getLatestCatalog(String applicationVersion,
                                    String startVersionLabel) throws CatalogNotFoundException,
                                                                     NoContentAvailableException,
                                                                     IncompatibleVersionException {
        // The application version is needed both for the sandbox match and for every compatibility
        // check.
        if (applicationVersion == null) {
            throw new IllegalArgumentException("The application version must not be null.");
        }
        Catalog catalog = null;
        MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
        _LOGGER.finer("mr-log-applicationVersion = " + applicationVersion +
                      "startVersionLabel = " + startVersionLabel +
                      "_sandbox = " + _sandbox);

        // When the sandbox's version does not match, the lookup falls through to published labels.
        if (_sandbox != null) {
            String sandboxMdVersion =
                _determineApplicationVersionFromBaseManifestFile(mdsSession);
            if (RepositoryInternalUtils.matchesVersion(sandboxMdVersion,
                                                       applicationVersion)) {
                return getCatalog();
            }
        }

        // Logging variant; records the session's customization config at fine and finer levels.
        String cacheGroup = getContextCacheGroup(true);
        // Done before the read lock is taken: loading may need the write lock, which this thread
        // could not get while holding a read lock.
        _verifyDeactivatedVersionsInfoIsLoaded(mdsSession);
        _reposReadLock.lock();
        try {
            MdsContentVersion version = null;
            // The literal start label "BOOTSTRAP" selects the lookup that skips the
            // customization-progress check.
            if ("BOOTSTRAP".equals(startVersionLabel)) {
                version = _findLatestVersionForBootStrap(applicationVersion);
            } else {
                version = 
                    _findLatestVersionForRequestedVersion(applicationVersion,
                                                          startVersionLabel);
            }
            // The finders throw when nothing fits, so a null here only guards the contract.
            if (version == null) {
                throw new CatalogNotFoundException("Could not find any version label for that application version.");
            }
            catalog = _getOrCalculateCatalog(cacheGroup, version, true);
        } finally {
            _reposReadLock.unlock();
        }
        // The retry repeats the full selection, so a label deactivated or published in between
        // changes the outcome.
        if (catalog == null) {
            _reposWriteLock.lock();
            try {
                MdsContentVersion version = null;
                if ("BOOTSTRAP".equals(startVersionLabel)) {
                    version = _findLatestVersionForBootStrap(applicationVersion);
                } else { 
                    version = 
                        _findLatestVersionForRequestedVersion(applicationVersion,
                                                              startVersionLabel);
                }
                if (version == null) {
                    throw new CatalogNotFoundException("Could not find version label.");
                }
                catalog = _getOrCalculateCatalog(cacheGroup, version, false);
            } finally {
                _reposWriteLock.unlock();
            }
        }
        return catalog;
    }


    @Override
    public MutableContentMetadata getMetadata() {
        return _metadata;
    }

    /**
     * Returns a string-based id for this source.
     * 
     * @return the identifier of the source.
     */
    public String getId() {
        return _sourceId;
    }

    /**
     * Non-logging variant used by the internal caches and by callers outside this class.
     */
    @Override
    public String getContextCacheGroup() {
        return getContextCacheGroup(false);
    }

    /**
     * Deactivate / activate one or more version labels identified by a version expression.
     *
     */
    @Override
    public List<VersionLabelInfo>
        deactivateVersionLabels(String versionExpression) {
        // true marks the matching labels deactivated; the current thread must have an MDS session.
        return _setActivationForLabels(versionExpression,
                                       true,
                                       RepositoryInternalUtils.getMdsSessionOrFail());
    }

    /**
     * false removes the matching labels from the deactivated map.
     */
    @Override
    public List<VersionLabelInfo>
        activateVersionLabels(String versionExpression) {
        return _setActivationForLabels(versionExpression,
                                       false,
                                       RepositoryInternalUtils.getMdsSessionOrFail());
    }
         
    /**
     * Returns the labels whose application version fully matches the regular expression, for
     * example "1\\.2\\..*" matches "1.2.0" but not "11.2.0"; null yields an empty list.
     */
    @Override
    public List<VersionLabelInfo>
        getVersionLabels(String versionExpression) {
        ArrayList<VersionLabelInfo> versionLabelList = new ArrayList<VersionLabelInfo>();

        // An invalid expression throws PatternSyntaxException from Pattern.compile.
        if (versionExpression != null) {
            Pattern pattern = Pattern.compile(versionExpression);
            if (pattern != null) {
                // This listing includes the sandbox entry, so a sandbox with a matching manifest
                // version is returned as well.
                List<VersionLabelInfo> versions = getVersionLabels();
                for (VersionLabelInfo version : versions) {
                    // Labels without an application version never match.
                    if (version.getApplicationVersion() != null && pattern.matcher(version.getApplicationVersion()).matches()) {
                        versionLabelList.add(version);
                    }
                }
            }
        }
        return versionLabelList;
    }

    /**
     * Loads the map if needed; a label counts as deactivated exactly when the map holds an entry
     * for it.
     */
    public boolean isVersionDeactivated(String versionLabel) {
        _verifyDeactivatedVersionsInfoIsLoaded(RepositoryInternalUtils.getMdsSessionOrFail());
        return _isVersionDeactivated(versionLabel);
    }
    
    /**
     * Derives the key that partitions versions, labels and catalogs: the names and non-empty
     * values of the session's active customization layers, or "__DEFAULT__" when none are active.
     * traceLog only controls logging.
     */
    protected String getContextCacheGroup(boolean traceLog) {
        MDSSession session =
            RepositoryInternalUtils.getMdsSessionOrFail();
        CustConfig sessionCustConfig =
            session.getSessionOptions().getCustConfig();
        if (traceLog) {
            _LOGGER.finer("mr-log-MDSSession.getSessionOptions() = " +
                          session.getSessionOptions());
            _LOGGER.fine("mr-log-sessionCustConfig = " +
                         sessionCustConfig);
            _LOGGER.finer("mr-log-_mdsLocation = " + _mdsLocation);
        }

        // This block only logs the session's customization mappings.
        if (traceLog && sessionCustConfig != null) {
            // use the session's CustConfig to find the first level of
            // customization filters
            CustClassListMapping[] custClassListMapping =
                sessionCustConfig.getMappings();
            for (int i = 0; i < custClassListMapping.length; i++) {
                _LOGGER.finer("mr-log-custClassListMapping-namespace = " +
                              custClassListMapping[i].getNamespace());
                _LOGGER.finer("mr-log-custClassListMapping-localName = " +
                              custClassListMapping[i].getLocalName());
                _LOGGER.finer("mr-log-custClassListMapping-namePattern = " +
                              custClassListMapping[i].getNamePattern());
                for (int j = 0; j < custClassListMapping[i].getCustClassList().size();
                     j++) {
                    _LOGGER.finer("mr-log-custClassListMapping-custClassList = " +
                                  custClassListMapping[i].getCustClassList().item(j));
                }
            }
        }
        // use the MDS instance to get the CustClassList, based on the
        // CustConfig from the MDSSession's SessionOptions
        CustClassList custClasses =
            session.getMDSInstance().getCustomizationManager().getCustClassList(sessionCustConfig,
                                                                                _mdsLocation + "/",
                                                                                null,
                                                                                null);

        // With no customization classes every session shares the "__DEFAULT__" group.
        if (custClasses == null || custClasses.size() == 0) {
            if (traceLog) {
                _LOGGER.fine("mr-log-Using default cache group = __DEFAULT__");
            }
            return "__DEFAULT__";
        }

        StringWriter cacheGroup = null;
        for (int i = 0; i < custClasses.size(); i++) {
            CustomizationClass cc = custClasses.item(i);
            if (traceLog) {
                _LOGGER.finer("mr-log-customizationClass = " + cc);
            }

            // make sure the cache hint isn't USER or
            // SITE_USER
            CacheHint ccCacheHint = cc.getCacheHint();
            // Other hints are rejected because the caches keyed by this group are shared by every
            // user of this instance.
            if (!CacheHint.ALL_USERS.equals(ccCacheHint) &&
                !CacheHint.MULTI_USER.equals(ccCacheHint)) {
                throw new IllegalStateException("Mobile repository cannot cache data where the cache can vary per user.");
            }

            String layerName = cc.getName();
            String[] values = null;
            // Any failure while evaluating layer values turns into IllegalStateException, so no
            // group name is produced.
            try {
                values = cc.getValue(null, null);
                // getLevel returns null unless a level was set on this logger itself, so this dump
                // runs only when FINER was set on it.
                if (traceLog && values != null && _LOGGER.getLevel() == Level.FINER) {
                    _LOGGER.finer("mr-log-layerName = " + layerName);
                    for (int j = 0; j < values.length; j++) {
                        _LOGGER.finer("mr-log-layer value = " + values[j]);
                    }
                }
            } catch (Exception e) {
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new IllegalStateException("Could not create cache group due to exception",
                                                e);
            }
            // this layer isn't active
            if (values == null || values.length == 0 ||
                (values.length == 1 && ("".equals(values[0])))) {
                // A layer with no values, or with a single empty value, adds nothing to the group
                // name.
                continue;
            }

            // layer has value(s) for this session

            // the empty string in the output means that the layer is active
            // if there is a value in the array, then the layer has active
            // values
            if (cacheGroup == null) {
                // The first active layer starts the name and each later one is preceded by
                // __SEP__; for example, site=["a"] and role=["x","","y"] give
                // site__V__a__SEP__role__V__x__V__y, with the empty value dropped.
                cacheGroup = new StringWriter();
            } else {
                cacheGroup.append(_CACHE_GROUP_SEP);
            }
            cacheGroup.append(layerName);
            for (int j = 0; j < values.length; j++) {
                String val = values[j];
                if (val != null && !"".equals(val)) {
                    cacheGroup.append(_CACHE_GROUP_LAYER_VAL);
                    cacheGroup.append(val);
                }
            }
        }

        // Reached when every class was skipped as inactive.
        if (cacheGroup == null) {
            // all layers had null or empty string for value
            return "__DEFAULT__";
        }
        if (traceLog) {
            _LOGGER.fine("mr-log-cacheGroup = " + cacheGroup);
        }
        return cacheGroup.toString();
    }

    /**
     * Writes a binary payload as a new streamed object at a randomly suffixed path and points the
     * resource's proxy document at it, so each save gets its own binary path. With
     * onlyUpdateWhenChanged, an unchanged digest returns early. isImport false marks a newly
     * created proxy as new.
     */
    protected void saveBinaryResource(MDSSession session, String path,
                                      InputStream contents,
                                      boolean onlyUpdateWhenChanged,
                                      boolean isImport) throws IOException {
        // Spooling to a temporary file lets the payload be read for the digest and again for
        // saving.
        RepositoryInternalUtils.TemporaryFileCache fileCache =
            RepositoryInternalUtils.getTemporaryCache(_tempDirectory, contents);

        // The checking of the output can change based on the logical ID, but
        // the StreamedObject is identified based on its location in MDS.
        if (onlyUpdateWhenChanged) {
            // Null when no proxy exists yet, so the first save of a path always writes.
            InputStream oldContents = loadBinaryResource(session, path);
            if (oldContents != null) {
                String oldDigest =
                    RepositoryInternalUtils.digestStream(oldContents);
                InputStream digestStream = fileCache.getStream(false);
                String newDigest =
                    RepositoryInternalUtils.digestStream(digestStream);
                // Equal digests mean no new binary and no change to the proxy's location.
                if (oldDigest.equals(newDigest)) {
                    return; // no update needed
                }
            }
        }
        //If content doesn't exist in MDS add as new content, or update with new version
        StreamedObject so = null;
        // The 15-character suffix makes the binary path differ on each save, so the lookup below
        // normally misses and the create branch runs.
        String nonceSuffix = RepositoryInternalUtils.createRandomString(15);
        String binPath =
            _buildResourcePath("resource/", path + "." +
                               nonceSuffix + ".streamed");

        // Set only when a streamed object already at binPath was overwritten.
        boolean saved = false;
        try {
            so = StreamedObject.getStreamedObject(session, binPath);
            // we create a new binary copy for versioning purposes
            // The streamed object is responsible for closing the caller's
            // stream
            so.setContents(fileCache.getStream(true));
            saved = true;
        } catch (MetadataNotFoundException e) {
            // fall through for create
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        //The streamed object doesn't exist so create new
        if (!saved) {
            // MetadataNotFoundException from the lookup leads here.
            try {
                // The streamed object is responsible for closing the caller's
                // stream
                so = StreamedObject.createStreamedObject(session, binPath,
                                                         fileCache.getStream(true));
            } catch (Exception e) {
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }

        // The proxy document sits next to the resource path with the ".mfrresource" suffix.
        String sourcePath =
            _buildResourcePath("source/", path + ".mfrresource");
        boolean needToCreate = false;
        try {
            MetadataObject mo =
                session.getMutableMO(MOReference.create(sourcePath));
            // An existing proxy is edited in place through the mutable object to point at the new
            // binary.
            Document d = mo.getDocument();
            //Update the location of the existing proxy, with the location of the streamed object
            d.getDocumentElement().setAttributeNS(null, _RESOURCE_LOC_ATTR,
                                                  binPath);
        } catch (MetadataNotFoundException e) {
            needToCreate = true;
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // No proxy exist, so create one
        if (needToCreate) {
            try {
                // A new proxy's id attribute repeats the nonce that ends the binary's path.
                Document resource =
                    RepositoryInternalUtils.createNewDocument();
                Element root =
                    resource.createElementNS("http://xmlns.oracle.com/adf/mf/repository/resource",
                                             "resource");
                root.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                    "xmlns",
                                    "http://xmlns.oracle.com/adf/mf/repository/resource");
                root.setAttributeNS(null, "id", nonceSuffix);
                root.setAttributeNS(null, _RESOURCE_LOC_ATTR, binPath);

                resource.appendChild(root);

                // Imported binaries are not marked, so for them __isCustomized depends on
                // customization parts.
                if (!isImport) {
                    _markAsNewResource(resource);
                }
                // If another process created the proxy first, that proxy is kept as it is.
                session.createMetadataObject(sourcePath, resource);
            } catch (MetadataExistsException e) {
                // it was created by another process, already concurrently
            } catch (Exception e) {
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resolves the proxy to its streamed object, copies the contents into the temporary cache, and
     * returns a stream over that copy; null when no proxy exists.
     */
    protected InputStream loadBinaryResource(MDSSession session, String path) throws IOException {
        try {
            StreamedObject so = _getBinaryStreamedObject(session, path);

            InputStream contents = null;
            try {
                // The contents are copied before detaching, so the returned stream does not depend
                // on the streamed object.
                InputStream fromSo = so.getContents();
                RepositoryInternalUtils.TemporaryFileCache fileCache = RepositoryInternalUtils.getTemporaryCache(_tempDirectory, fromSo);
                contents = fileCache.getStream(true);
            } finally {
                // Detached in finally so the session releases the object even when copying fails.
                StreamedObject.detachStreamedObject(session, so);
            }
            return contents;
        } catch (IOException ioe) {
            throw ioe;
        } catch (MetadataNotFoundException mnfe) {
            // do nothing and we will return null
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Reached only when MetadataNotFoundException was caught.
        return null;
    }

    /**
     * Creates the XML metadata object and then its proxy marked as new, so __isCustomized reports
     * it as new.
     */
    protected void saveNewXmlResource(MDSSession mdsSession, String resourcePath,
                                      Document d) throws Exception {
        String path =
            _buildResourcePath("source/", resourcePath);
        // Fails if an object already exists at this path; the exception reaches the caller and no
        // proxy is made.
        mdsSession.createMetadataObject(path, d);
        _markAsNewXmlResource(mdsSession, resourcePath);
    }

    /**
     * Loads the document as seen through the session's customizations.
     */
    protected Document loadXmlResource(MDSSession mdsSession, String resourcePath) {
        return _loadXmlResource(mdsSession, resourcePath, false);
    }

    /**
     * true uses the (reference, null, null) form, the same form this class uses to read the base
     * manifest.
     */
    protected Document loadXmlResource(MDSSession mdsSession, String resourcePath,
                                       boolean loadBaseDocument) {
        return _loadXmlResource(mdsSession, resourcePath, loadBaseDocument);
    }

    /**
     * Fallback passed to createVersionCompatibilityPlugin in both constructors.
     */
    protected VersionCompatibilityPlugin createDefaultVersionCompatibilityPlugin() {
        return new DefaultVersionCompatibilityPlugin();
    }

    // context tracks root application manifest contents
    protected VersionCompatibilityContext createVersionCompatibilityContext(final String versionCompatibilityExpression) {
        // The context only reports the captured expression, which may be null.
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
     * With no versions this reads the base manifest; otherwise it walks from newest to oldest and
     * returns the first non-null expression, or null if none has one.
     */
    private String
        _getLatestVersionCompatibilityExpression(MDSSession mdsSession) {
        String latestVersionCompatibilityExpression = null;
        // Callers must hold a repository lock, since _getVersions may upgrade the read lock.
        List<MdsContentVersion> versions = _getVersions();
        if (versions.isEmpty()) {
            // look in base root MDS document
            return
                _determineVersionCompatibilityExpressionFromBaseManifestFile(mdsSession);
        } else {
            // Scanning from the end finds the most recent label carrying an expression.
            for (int i = versions.size() - 1; i >= 0; --i) { 
                MdsContentVersion version = versions.get(i);
                if (version.getVersionCompatibilityExpression() != null) {
                    latestVersionCompatibilityExpression = version.getVersionCompatibilityExpression();
                    break;
                }
            }
        }
        return latestVersionCompatibilityExpression;
    }

    /**
     * Reads one extended-metadata value for the resource; null when the resource is missing or has
     * no value for the key.
     */
    String __getResourceMetadata(MDSSession mdsSession, MetadataKey key,
                                 String resourcePath) {
        try {
            String path =
                _buildResourcePath("source/", resourcePath);

            // Gets the extended metadata associated with the component name
            MetadataObject mo =
                mdsSession.getMetadataObject(MOReference.create(path));
            // The predicate pairs the key's name with a fixed qualifier string;
            // _setResourceMetadata builds the same one.
            Predicate predicate =
                Predicate.create(key.getName(), "oracle.maf.repository");

            ExtendedMetadata em = mo.getExtendedMetadata();
            List<String> values = em.getValue(predicate);

            // can only support a single value for now,
            // pick one if multiple
            if (values.isEmpty()) {
                return null;
            }
            // With several values the last wins; for example ["a","b"] yields "b".
            return values.get(values.size() - 1);
        } catch (MetadataNotFoundException mnfe) {
            // do nothing and we will return null
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return null;
    }

    /**
     * Returns the mutable document at the source path, or null when it does not exist; other MDS
     * failures become RuntimeException.
     */
    private Document _loadXmlResource(MDSSession mdsSession, String resourcePath,
                                      boolean loadBaseDocument) {

        try {
            String path =
                _buildResourcePath("source/", resourcePath);

            MetadataObject mo;
            // The (reference, null, null) form is what the base-manifest readers in this class
            // use.
            if (loadBaseDocument) {
                mo =
 mdsSession.getMutableMO(MOReference.create(path), null, null);
            } else {
                mo = mdsSession.getMutableMO(MOReference.create(path));
            }
            _LOGGER.finer("mr-log-path = " + path + " loadBaseDocument = " +
                          loadBaseDocument);
            _LOGGER.finest("mr-log-document contents = " +
                           RepositoryInternalUtils.documentToString(mo.getDocument()));

            return mo.getDocument();
        } catch (MetadataNotFoundException mnfe) {
            // do nothing and we will return null
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return null;
    }




    /**
     * Replaces or adds one extended-metadata value and flushes it; a missing resource is left
     * alone without error.
     */
    private void _setResourceMetadata(MDSSession mdsSession, String resourcePath,
                                     MetadataKey key,
                                     String value) throws UpdateException {
        try {
            String path =
                _buildResourcePath("source/", resourcePath);

            // Gets the extended metadata associated with the component name
            MetadataObject mo =
                mdsSession.getMutableMO(MOReference.create(path));
            Predicate predicate =
                Predicate.create(key.getName(), "oracle.maf.repository");
            ExtendedMetadata em = mo.getExtendedMetadata();

            // can only associate a single value, replace the value for now
            if (!em.update(predicate, value)) {
                // update returns false when no value exists yet for the predicate, so the value is
                // added instead.
                em.add(predicate, value);
            }
            // Flushed right away so the value is persisted without waiting for a publish.
            RepositoryInternalUtils.flushMds(mdsSession);
        } catch (MetadataNotFoundException mnfe) {
            // do nothing since no metadata exists to set
        } catch (Exception e) {
            throw new UpdateException("Could not update MDS extended metadata",
                                      e);
        }
    }



    /**
     * Handles the portion common to publish and import.
     */
    private void _publish(String importVersionCompatibilityExpression,
                          PublishOptions options, boolean isImport) throws PublishException {
        // Steps in order: flush, check that customizations kept the base compatibility expression
        // (publish only), stamp a new customization version into the manifest, fire COMMITTED,
        // flush again, then outside a sandbox create the label and mark caches stale; PUBLISHED or
        // IMPORTED fires after the lock is released.
        MDSSession mdsSession =
            RepositoryInternalUtils.getMdsSessionOrFail();
        boolean published = false;
        String versionLabel = null;
        _LOGGER.fine("mr-log-Publish Description = " + options.getDescription()
                     + " isImport = " + isImport
                     + " importVersionCompatibilityExpression = " +
                     importVersionCompatibilityExpression);
        _reposWriteLock.lock();
        try {
            // Pending session changes are written before the manifest is checked and stamped.
            RepositoryInternalUtils.flushMds(mdsSession);
            if (!isImport) {  // sanity check customizations version compatibility expressions
               // Throws PublishException when the customized manifest's expression differs from
               // the base manifest's.
               _sanityCheckVersionCompatibilityExpressionForCustomizations(mdsSession,
                         _determineVersionCompatibilityExpressionFromBaseManifestFile(mdsSession));
            }

            // The current time in milliseconds as a digit string, for example "1234567890123";
            // _findLatestVersionForRequestedVersion compares these strings.
            String newCustVersion = _generateNewCustomizationVersion();
            _LOGGER.fine("mr-log-newCustVersion = " + newCustVersion);
            // Publish edits the manifest through getResource (the customized view); import edits
            // the base manifest object.
            _updateApplicationManifest(mdsSession, newCustVersion, isImport);
            versionLabel = _generateUniqueLabel();
            _LOGGER.fine("mr-log-versionLabel = " + versionLabel);
            // Fired before the label exists and while the write lock is held.
            fireCatalogEvent(versionLabel, CatalogEvent.Type.COMMITTED);
            // This flush writes the manifest change before the label is created.
            RepositoryInternalUtils.flushMds(mdsSession);
            // in a sandbox, so don't update labels
            if (_sandbox == null) {
                // Import labels carry "__NO_CACHE_GROUP__", which _getInfoFromLabel reads back as
                // null and _acceptLabelForCacheGroup accepts for every group.
                String cacheGroup = "__NO_CACHE_GROUP__";
                if (!isImport) {
                    // Publish labels belong to the publisher's own cache group.
                    cacheGroup = getContextCacheGroup(true);
                }
                // Runs before the label is created, so any exception it throws aborts the publish
                // as PublishException.
                RepositoryInternalUtils.verifyConnectionsELResolved(this, "adf/META-INF/connections.xml");
                // solely used for label metadata - not when updating the
                // application manifest file
                String versionCompatibilityExpression = importVersionCompatibilityExpression;
                // Precedence: the import's expression, then the base manifest's, then the newest
                // label carrying one.
                if (versionCompatibilityExpression == null) {
                    // look it up in base application manifest file    
                    versionCompatibilityExpression =
                        _determineVersionCompatibilityExpressionFromBaseManifestFile(mdsSession);
                    if (versionCompatibilityExpression == null) {
                        versionCompatibilityExpression = _getLatestVersionCompatibilityExpression(mdsSession);
                    }
                }
                _LOGGER.finer("mr-log-versionCompatibilityExpression = " +
                              versionCompatibilityExpression);
                // The version attribute missing from the base manifest is stored as
                // "__NO_VERSION__", which parsing turns back into null.
                String labelInfo =
                    _createLabelInfo(cacheGroup,
                                     _determineApplicationVersionFromBaseManifestFile(mdsSession),
                                     versionCompatibilityExpression,
                                     newCustVersion,
                                     options.getDescription());
                _LOGGER.finer("mr-log-labelInfo = " + labelInfo);
                
                // The label is created immediately or after the next successful flush, depending
                // on configuration.
                _createLabel(mdsSession, versionLabel,
                             labelInfo, cacheGroup, options);


                // In import clear the stale cache since
                // there is already a catalog event fired
                // in import and we don't need another
                // one from __handleLabelCreation
                if (isImport) {
                    _staleVersionTracker.clear();
                }else {
                    // Only the publisher's group is marked stale; other groups keep their cached
                    // versions.
                    _staleVersionTracker.remove(cacheGroup);
                }
                published = true;
            }
        } catch (Exception e) {
            // Every failure, including PublishException from the checks above, is rewrapped with a
            // common message.
            throw new PublishException("Unable to publish catalog", e);
        } finally {
            _reposWriteLock.unlock();
        }
        // Stays false in a sandbox, so only COMMITTED is fired there.
        if (published) {
            // Fire event outside MDS label creation lock
            CatalogEvent.Type eventType =
                isImport ? CatalogEvent.Type.IMPORTED : CatalogEvent.Type.PUBLISHED;
            fireCatalogEvent(versionLabel, eventType);
        }
    }

    /**
     * Registered with MDSTransManager when single-flush publish is on; creates the label after a
     * flush succeeds, and does nothing when the flush fails.
     */
    private class CreateLabelPostSuccessfulFlushListener implements MDSTransResetListener {
        private final MDSSession _mdsSession;
        private final String _versionLabel, _labelInfo;        
        
        CreateLabelPostSuccessfulFlushListener(MDSSession mdsSession,
                                               String versionLabel, 
                                               String labelInfo) {            
            this._mdsSession = mdsSession;
            this._versionLabel = versionLabel;
            this._labelInfo = labelInfo;            
        }

        /**
         * A failed flush leaves no label behind.
         */
        public void postFlushException(MDSTransContext mdsTransCon) {                      
        }
        
        public Object getClientContext() { return null; }
        
        /**
         * Any failure while creating the label is logged and rethrown as RuntimeException from the
         * listener.
         */
        public void postSuccessfulFlush(MDSTransContext mdsTrasnCon) {            
            try {
                VersionHelper vh =
                    VersionHelper.get(_mdsSession.getMDSInstance());
                vh.createLabel(_versionLabel, _labelInfo,
                               new Namespace[] { _mdsNamespace });                    
                _LOGGER.fine("mr-label created during post flush - versionLabel = " +
                              _versionLabel + " labelInfo = " +
                              _labelInfo);
            } catch (Exception ex) {
                _LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new RuntimeException(ex);             
            }
        }    
    }

    /**
     * Creates the MDS label, now or after the next flush, then writes a small label document under
     * "labels/" naming the application, source, label and cache group, and flushes it.
     */
    private void _createLabel(MDSSession mdsSession,
                              String versionLabel, String labelInfo,
                              String cacheGroup,
                              PublishOptions options)
        throws Exception {
        
        // Off unless the ADF configuration says otherwise.
        boolean isSingleFlushPublish = false;
        ADFConfig adfConfig = ADFContext.getCurrent().getADFConfig();
        if (adfConfig != null) {
            Map propertyMap = 
                adfConfig.getConfigObject("http://xmlns.oracle.com/adf/config/properties");
            if (propertyMap != null) {
                Object propertyValue =
                    propertyMap.get("oracle.adfmf.repository.isSingleFlushPublish");
                // Only a String value equal to "true", ignoring case, turns the mode on; a Boolean
                // value is ignored.
                if (propertyValue != null &&
                    propertyValue instanceof String && 
                    ((String)propertyValue).toLowerCase().contentEquals("true")) {
                    isSingleFlushPublish = true;
                }
            }
        }

        // Deferring creation ties the label to a flush that has already succeeded.
        if (isSingleFlushPublish) {
            // Get a VM level guarantee the modified document changes are
            // flushed before the label is created.
            MDSTransManager.addListener(new CreateLabelPostSuccessfulFlushListener(mdsSession, versionLabel, labelInfo));
            _LOGGER.fine("mr-label creation delayed until post flush");
        }else {
            // The label is created immediately, over this repository's namespace only.
            VersionHelper vh = VersionHelper.get(mdsSession.getMDSInstance());
            vh.createLabel(versionLabel, labelInfo,
                           new Namespace[] { _mdsNamespace });
            _LOGGER.fine("mr-label creation not delayed - versionLabel = " +
                          versionLabel + " labelInfo = " + labelInfo);            
        }
        
        // A 20-character random name gives each label document its own path.
        String fileName =
            RepositoryInternalUtils.createRandomString(20) + ".mfrlabel";
        String path =
            _buildResourcePath("labels/", fileName);

        Document labelInfoDoc =
            RepositoryInternalUtils.createNewDocument();
        Element label =
            labelInfoDoc.createElementNS("http://xmlns.oracle.com/adf/mf/repository/label",
                                         "label");
        labelInfoDoc.appendChild(label);
        label.setAttributeNS(null, "applicationId", _applicationId);
        label.setAttributeNS(null, __SOURCE, _sourceId);
        label.setAttributeNS(null, __VERSIONLABEL, versionLabel);
        label.setAttributeNS(null, "cacheGroup", cacheGroup);
        // false means the label document is written even if an identical one exists.
        _updateOrCreateBaseMdsDocument(mdsSession, labelInfoDoc,
                                       path,
                                       false);
        // Flushes the label document and any other pending changes in the session.
        RepositoryInternalUtils.flushMds(mdsSession);
    }

    /**
     * True whenever the proxy document exists, including a proxy whose location attribute is
     * empty; false when it is missing.
     */
    private boolean _binaryExists(MDSSession session, String path) {
        try {
            StreamedObject so = _getBinaryStreamedObject(session, path);

            StreamedObject.detachStreamedObject(session, so);
        } catch (MetadataNotFoundException mnfe) {
            return false;
        } catch (ReferenceException re) {
            _LOGGER.log(Level.SEVERE, re.getMessage(), re);
            throw new RuntimeException(re);
        }
        return true;
    }

    /**
     * Follows the proxy's location attribute to the streamed object; returns null when the
     * attribute is empty.
     */
    private StreamedObject _getBinaryStreamedObject(MDSSession session, String path) throws MetadataNotFoundException,
                                                                                            ReferenceException {
        String mdPath =
            _buildResourcePath("source/", path + ".mfrresource");
        // Throws MetadataNotFoundException when there is no proxy, which callers treat as no
        // binary.
        MetadataObject mo = session.getMetadataObject(mdPath);
        Document d = mo.getDocument();
        String binPath =
            d.getDocumentElement().getAttributeNS(null,
                                                  _RESOURCE_LOC_ATTR);
        // DOM returns an empty string for a missing attribute, so the emptiness test covers
        // proxies without a location.
        if (binPath != null && !"".equals(binPath)) {
            return StreamedObject.getStreamedObject(session, binPath);
        } else {
            return null;
        }
    }

    /**
     * Always goes through the customized view of XML resources.
     */
    private Resource _getResource(String path, boolean createIfMissing) {
        return __getResource(path, createIfMissing, false);
    }

    /**
     * Returns null when the path has no extension. XML resources load as documents, or as a new
     * empty one when createIfMissing is set; binary paths always yield a resource whose new flag
     * is true when no binary exists.
     */
    Resource __getResource(String path, boolean createIfMissing,
                           boolean loadBaseDocument) {
        String ext = RepositoryInternalUtils.getExtension(path);
        // Without an extension the resource cannot be sorted into XML or binary.
        if (ext == null) {
            // if we can't determine the extension, then we lose
            return null;
        }

        MDSSession mdsSession =
            RepositoryInternalUtils.getMdsSessionOrFail();
        // The extension alone decides between XML handling and the binary proxy.
        if (RepositoryInternalUtils.isXmlExtension(ext)) {
            Document d = loadXmlResource(mdsSession, path, loadBaseDocument);
            // An existing XML document is wrapped with its new flag false.
            if (d != null) {
                return new MdsResource(this, path, d, false);
            } else if (createIfMissing) {
                // A ParserConfigurationException falls through to the null return below.
                try {
                    DocumentBuilderFactory dbf =
                        DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    d = db.newDocument();
                    return new MdsResource(this, path, d, true);
                } catch (ParserConfigurationException e) {
                    // do nothing in this case, as we will just return null
                }
            }
            return null;
        } else {
            // MDS native format or proxied binary
            return new MdsResource(this, path,
                                   !_binaryExists(mdsSession, path));
        }
    }

    /**
     * Marks versions stale after a label is created elsewhere, then fires REMOTE outside the lock.
     * A label without a cache group applies to all groups, so it clears everything.
     */
    void __handleLabelCreationEvent(String versionLabel, String cacheGroup) {
        _reposWriteLock.lock();
        try {
            // "__NO_CACHE_GROUP__" marks import labels, which every group accepts.
            if ("__NO_CACHE_GROUP__".equals(cacheGroup)) {
                _staleVersionTracker.clear();
            } else {
                _staleVersionTracker.remove(cacheGroup);
            }
        } finally {
            _reposWriteLock.unlock();
        }
        fireCatalogEvent(versionLabel, CatalogEvent.Type.REMOTE);
    }

    /**
     * Only XML resources are stored directly at their source path; binaries sit behind proxies.
     */
    String __getSourcePathForXml(Resource r) {
        if (!r.isXml()) {
            throw new IllegalStateException("Can only get MDS path for XML resources.");
        }
        return _buildResourcePath("source/",
                                  r.getPath());
    }

    /**
     * Returns the paths that changed between a cached earlier catalog and sourceCatalog; the
     * earlier catalog must already be cached in the current group, since this only reads the
     * cache.
     */
    Set<String> __getDiffFromCatalog(MdsCatalog sourceCatalog,
                                     String previousDiffVersionLabel) throws CatalogNotFoundException {
        _reposReadLock.lock();
        try {
            // Returns null when the label is unknown or its catalog was never built in this group.
            MdsCatalog catalog = _getCatalog(previousDiffVersionLabel);
            if (catalog == null) {
                throw new CatalogNotFoundException("No catalog for version label '" +
                                                   previousDiffVersionLabel + "'");
            }
            // Equal timestamps are allowed, and _getChangedResources returns an empty set when
            // both catalogs share the same version object.
            if (catalog.getTimestamp() > sourceCatalog.getTimestamp()) {
                throw new CatalogNotFoundException("Only found newer catalog for version label '" +
                                                   previousDiffVersionLabel + "'");
            }
            // The read lock held here satisfies _getChangedResources' requirement.
            return
                    _getChangedResources(catalog.__getContentVersion(),
                                         sourceCatalog.__getContentVersion());
        } finally {
            _reposReadLock.unlock();
        }
    }

    /**
     * Opens a reference's content as it was at the reference's version, using a session pinned to
     * that label; XML is serialized to UTF-8 and binaries come from a temporary copy.
     */
    InputStream __openStreamToReference(MdsReference reference) throws IOException {
        _LOGGER.fine("mr-log-MdsReference = " + reference);
        _reposReadLock.lock();
        try {
            MdsContentVersion cv = reference.__getContentVersion();

            if (cv != null) {
                _LOGGER.fine("mr-log-Content Version Label = " + cv.getLabel() +
                             " Desc = " + cv.getDescription() +
                             " Customization Version = " + cv.getCustomizationVersion() +
                             "Appl Version = " + cv.getApplicationVersion() +
                             " VersionCompatibilityExpression = " + cv.getVersionCompatibilityExpression() +
                             " Timestamp = " + cv.getTimestamp());
            }


            // trace the cache group when fine logging is enabled
            if (_LOGGER.getLevel() == Level.FINE) {
                // Logs the cache group only when this logger's own level is exactly FINE.
                getContextCacheGroup(true);
            }
            
            // With a null content version the caller's current session is used unchanged.
            MDSSession mdsSession = __getMdsSessionForContentVersion(cv);

            String canonicalPath = reference.getPath();
            String ext = RepositoryInternalUtils.getExtension(canonicalPath);
            boolean isXml = RepositoryInternalUtils.isXmlExtension(ext);
            _LOGGER.finer("mr-log-canonicalPath = " + canonicalPath + " ext = " + ext  + " isXml = " + isXml);

            if (isXml) {
                // The session's version context decides which revision of the document is read.
                Document d = loadXmlResource(mdsSession, canonicalPath);
                // special project awareness in the reference
                if ("/adf/META-INF/maf-application.xml".equals(reference.getPath())) {
                    // The application manifest is patched so its customization-version and version
                    // attributes match the reference and its version.
                    String custVersion = reference.__getCustomizationVersion();
                    // Without a content version the base manifest's version attribute is used.
                    String applicationVersion = null;
                    if (cv == null) {
                      applicationVersion = _determineApplicationVersionFromBaseManifestFile(mdsSession);
                    } else {
                      applicationVersion = cv.getApplicationVersion();
                    }
                    Element root = d.getDocumentElement();
                    // Attributes are only overwritten when already present, never added.
                    if (custVersion != null &&
                        root.hasAttributeNS(null, "customization-version")) {
                        root.setAttributeNS(null, "customization-version",
                                            custVersion);
                    }
                    if (applicationVersion != null &&
                        root.hasAttributeNS(null, "version")) {
                          root.setAttributeNS(null, "version",
                                            applicationVersion);
                    }
                }

                // Serialized to UTF-8 bytes held in memory.
                String contents = RepositoryInternalUtils.documentToString(d);
                return new ByteArrayInputStream(contents.getBytes("UTF-8"));
            } else {
                // Binaries go through the proxy of the pinned session.
                return loadBinaryResource(mdsSession, canonicalPath);
            }
        } finally {
            _reposReadLock.unlock();
        }
    }

    /**
     * Returns the current session when cv is null; otherwise checks that cv is still one of the
     * current group's versions and returns a new session whose options add a version context for
     * cv's label.
     */
    MDSSession __getMdsSessionForContentVersion(MdsContentVersion cv) {
        _reposReadLock.lock();
        try {
            MDSSession mdsSession =
                RepositoryInternalUtils.getMdsSessionOrFail();
            _LOGGER.finer("mr-log-original mdsSession = " +
                          mdsSession.toString());
            // Membership is checked with indexOf, that is with equals, against the group's current
            // list.
            if (cv != null) {
                // compare the actual location in
                // the history rather than the label to allow for
                // label conflicts between repositories on the same server
                String cacheGroup = getContextCacheGroup();
                _LOGGER.finer("mr-log-cacheGroup = " + cacheGroup);
                List<MdsContentVersion> labelVersions =
                    _getContentVersionsForCacheGroup(cacheGroup);
                _LOGGER.finer("mr-log-labelVersions for cache group = " +
                              labelVersions.toString());
                // -1 means the version was dropped or belongs to another cache group.
                int versionIndex = labelVersions.indexOf(cv);
                _LOGGER.finer("mr-log-versionIndex = " + versionIndex);
                if (versionIndex == -1) {
                    throw new IllegalStateException("Version for resource no longer exists or is invalid.");
                }    
            }

            // We recreate the MDS session each time because override of existing
            // session options is not documented in MDS, but this can lead to
            // some hard-to-debug mistakes
            SessionOptions existingSo = mdsSession.getSessionOptions();
            _LOGGER.finer("mr-log-existing session options = " +
                          existingSo);
            if (cv != null) {
                // The version context is built from a single label usage over this repository's
                // namespace.
                MDSInstance mdsInstance = mdsSession.getMDSInstance();
                try {
                    VersionHelper vh =
                        VersionHelper.get(mdsInstance);

                    LabelUsage labelUsage =
                        new LabelUsage(cv.getLabel().getName(),
                                       new Namespace[] { _mdsNamespace });
                    VersionContext vc =
                        vh.createVersionContext(Collections.singletonList(labelUsage));
                    _LOGGER.finer("mr-log-_mdsNamespace = " + _mdsNamespace);
                    _LOGGER.finer("mr-log-_mdsLocation = " + _mdsLocation);
                    _LOGGER.finer("mr-log-label name = " +
                                  cv.getLabel().getName());
                    _LOGGER.finer("mr-log-label = " + cv.getLabel());
                  
                    _LOGGER.finer("mr-log-VersionContext = " +
                                  vc.toString());
                    _LOGGER.finer("mr-log-getCustConfig() = " +
                                  existingSo.getCustConfig());
                    _LOGGER.finer("mr-log-getCustomizationPolicy() = " +
                                  existingSo.getCustomizationPolicy());
                    // Isolation level, locale, customization config and policy are taken from the
                    // existing session.
                    SessionOptions ss =
                        new SessionOptions(existingSo.getIsolationLevel(),
                                           existingSo.getLocale(),
                                           existingSo.getCustConfig(), vc,
                                           null, existingSo.getCustomizationPolicy());
                    _LOGGER.finer("mr-log-Revised Session Options = " + ss);
                    // A new session is created for each call, not reused.
                    mdsSession = mdsInstance.createSession(ss, null);                  
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            _LOGGER.finer("mr-log-mdsSession = " + mdsSession.toString());
            return mdsSession;
        } finally {
            _reposReadLock.unlock();
        }
    }

    // Do we need to mark changed resources as customized? ADF Mobile runtime
    // applies only changed customizations at runtime.
    boolean __isCustomized(String resourcePath, MDSSession mdsSession) {
        // TODO consider the impact of attaching/detaching MetadataObjects as
        // this can leverage on the session without being used.
        String moPath;
        // Reports whether MDS holds customization parts for the resource, or else whether its
        // proxy is marked new; the XML object is tried first and the binary proxy second.
        MetadataObject mo = null;

        // XML resources are stored directly under the source folder
        boolean isXmlResource = false;
        try {
            moPath =
                _buildResourcePath("source/", resourcePath);
            mo = mdsSession.getMetadataObject(moPath);
            // A thrown MetadataNotFoundException means absence, so reaching this line means the
            // XML object exists.
            if (mo != null) {
                isXmlResource = true;
            }
        } catch (ReferenceException ire) {
            _LOGGER.log(Level.SEVERE, ire.getMessage(), ire);
            throw new RuntimeException(ire);
        } catch (MetadataNotFoundException e) {
        }

        // Not found as XML, so the binary proxy is tried.
        if (mo == null) {

            // binary resources are tracked through their proxy document
            try {
                moPath =
                        _buildResourcePath("source/",
                                           resourcePath + ".mfrresource");
                mo = mdsSession.getMetadataObject(moPath);
            } catch (ReferenceException ire) {
                _LOGGER.log(Level.SEVERE, ire.getMessage(), ire);
                throw new RuntimeException(ire);
            } catch (MetadataNotFoundException e) {
            }
        }

        // A missing object is logged, and the resource counts as not customized.
        if (mo == null) {
            _LOGGER.log(Level.SEVERE, "Cant find metadata object for resource "+ resourcePath);
            return false;
        }
        
        // Any customization part marks the resource customized, for XML and binary alike.
        List<MOPart> moPartList = mo.getParts();
        for (MOPart moPart : moPartList) {
            if (MOPart.MOPartType.CUSTOMIZATION == moPart.getPartType()) {
                _LOGGER.finer("mr-log-resourcePath = " + resourcePath + " is customized");  
                return true;
            }
        }

        // For XML, mo is switched to the proxy; XML saved through import has no proxy and so
        // reports false here.
        if (isXmlResource) {
            mo = null;
            // check if the proxy document metadata has been marked new
            try {
                String resourceMetadataMoPath =
                    _buildResourcePath("source/", resourcePath + ".mfrresource");
                mo = mdsSession.getMetadataObject(resourceMetadataMoPath);
            } catch (ReferenceException ire) {
                _LOGGER.log(Level.SEVERE, ire.getMessage(), ire);
                throw new RuntimeException(ire);
            } catch (MetadataNotFoundException mdnf) {
                return false;
            }
        }

        // Covers a proxy lookup that did not find an object.
        if (mo == null) {
            return false;
        }

        // For binaries, mo is already the proxy, so its new flag decides.
        return _isNewResource(mo.getDocument());

    }

    /**
     * Only the exact value "true" counts; a missing attribute reads as an empty string.
     */
    private boolean _isNewResource(Document doc) {
        String newResourceAttrValue =
            doc.getDocumentElement().getAttributeNS(null, _NEW_RESOURCE_ATTR);
        if (newResourceAttrValue != null &&
            newResourceAttrValue.equals("true")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Does nothing for a null document or a document without a root.
     */
    private void _markAsNewResource(Document doc) {
        if (doc != null) {
            Element rootElement = doc.getDocumentElement();
            if (rootElement != null) {
                rootElement.setAttributeNS(null, _NEW_RESOURCE_ATTR, "true");
            }
        }
    }

    /**
     * Creates a proxy for a new XML resource whose location is the XML source path itself, marked
     * new so __isCustomized can report it.
     */
    private void _markAsNewXmlResource(MDSSession mdsSession,
                                       String resourcePath) {
        String resourceMetadataPath =
            _buildResourcePath("source/", resourcePath + ".mfrresource");

        try {
            Document resourceMetadataDoc = RepositoryInternalUtils.createNewDocument();
            Element root =
                resourceMetadataDoc.createElementNS("http://xmlns.oracle.com/adf/mf/repository/resource",
                                                    "resource");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                "xmlns",
                                "http://xmlns.oracle.com/adf/mf/repository/resource");
            // Gives the proxy the same kind of random id as binary proxies.
            String nonceSuffix = RepositoryInternalUtils.createRandomString(15);
            root.setAttributeNS(null, "id", nonceSuffix);

            String srcPath =
                _buildResourcePath("source/", resourcePath);

            root.setAttributeNS(null, _RESOURCE_LOC_ATTR, srcPath);
            resourceMetadataDoc.appendChild(root);

            _markAsNewResource(resourceMetadataDoc);
            mdsSession.createMetadataObject(resourceMetadataPath,
                                            resourceMetadataDoc);
        } catch (MetadataExistsException e) {
            // It was created concurrently by another process and that's fine
            // nothing more to do
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    // must be locked for read before entry
    private MdsContentVersion _findVersion(String versionLabel) {
        // Throws IllegalStateException when the group has no versions at all, before any label is
        // compared.
        List<MdsContentVersion> versions = _getVersions();
        if (versions.isEmpty()) {
            throw new IllegalStateException("Could not find any version labels for this application.");
            
        }
        // null selects the newest version.
        if (versionLabel == null) { 
            _LOGGER.finer("mr-log-version label is null " + " version = " + versions.get(versions.size() - 1));
            // return the latest version
            return versions.get(versions.size() - 1);
        } else {
            // Linear scan by exact name; an unknown label gives null.
            for (MdsContentVersion v : versions) {
                if (v.getLabel().getName().equals(versionLabel)) {
                    _LOGGER.finer("mr-log-version label = " + versionLabel + " version = " + v);  
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Walks versions from newest to oldest, skipping deactivated ones; the first OK wins, SKIP
     * moves on, INCOMPATIBLE ends the search with an exception, and running out also throws
     * IncompatibleVersionException.
     */
    private MdsContentVersion _findLatestVersionForRequestedVersion(String applicationVersion,
                                                                    String startVersionLabel) throws CatalogNotFoundException,
                                                                                                     NoContentAvailableException, IncompatibleVersionException {
        List<MdsContentVersion> versions = _getVersions();
        if (versions.isEmpty()) {
            throw new CatalogNotFoundException("Could not find any version labels for this application");
         }   

        // Describes the requester, using the start label's own version when it exists with a
        // matching application version.
        VersionLabelInfo requestVersionLabelInfo =
            _getRequestVersionLabelInfo(applicationVersion,
                                        startVersionLabel);
        // Newest first, so the first acceptable version is the latest one.
        for (int i = versions.size() - 1; i >= 0; i--) {
            MdsContentVersion version = versions.get(i);
            if (!_isVersionDeactivated(version.getLabel().getName())) {
                VersionLabelInfo foundVersionLabelInfo =
                    new MdsVersionLabelInfo(version);

                // The context carries the candidate version's own compatibility expression.
                VersionCompatibilityPlugin.CompatibilityResult result =
                    _versionCompatibilityPlugin.isCompatible(createVersionCompatibilityContext(foundVersionLabelInfo.getVersionCompatibilityExpression()), foundVersionLabelInfo,
                                                             requestVersionLabelInfo);
                // With a start label, the winner must have a greater customization version than
                // the requester or NoContentAvailableException is thrown. The strings are compared
                // lexically, which matches numeric order for equal-length digit strings: "1001"
                // against "1000" proceeds, "1000" against "1000" throws.
                if (result == VersionCompatibilityPlugin.CompatibilityResult.OK) {
                    // Check customization version if we have a startVersionLabel
                    if (startVersionLabel != null &&
                        requestVersionLabelInfo.getCustomizationVersion() !=
                        null &&
                        version.getCustomizationVersion().compareTo(requestVersionLabelInfo.getCustomizationVersion()) <
                        1) {
                        throw new NoContentAvailableException("There are no new customizations are available.");
                    }
                    _LOGGER.finer("mr-log-applicationVersion = " + applicationVersion +
                                  "startVersionLabel = " + startVersionLabel +
                                  "mdsContentVersion = " + version);
                    return version;
                } else if (result ==
                    VersionCompatibilityPlugin.CompatibilityResult.SKIP) {
                    // do nothing
                } else if (result ==
                    VersionCompatibilityPlugin.CompatibilityResult.INCOMPATIBLE) {
                    // One INCOMPATIBLE answer stops the scan even if older versions might be OK.
                    throw new IncompatibleVersionException("The requested version is incompatible with the content repository");
                }
            }
        }
        // Reached when every version was deactivated or skipped.
        throw new IncompatibleVersionException("The requested version is incompatible with the content repository");
    }

    /**
     * Same newest-first scan as the requested-version lookup, but the request is only the
     * application version and customization progress is not checked.
     */
    private MdsContentVersion _findLatestVersionForBootStrap(String applicationVersion) throws CatalogNotFoundException,
                                                                                                 IncompatibleVersionException {
        List<MdsContentVersion> versions = _getVersions();
        if (versions.isEmpty()) {
            throw new CatalogNotFoundException("Could not find any version labels for this application");
        }
        for (int i = versions.size() - 1; i >= 0; i--) {
            MdsContentVersion version = versions.get(i);
            if (!_isVersionDeactivated(version.getLabel().getName())) {
                // The request side carries only the application version.
                VersionCompatibilityPlugin.CompatibilityResult result =
                    _isCompatibile(version, applicationVersion,
                                   version.getVersionCompatibilityExpression());

                if (result == VersionCompatibilityPlugin.CompatibilityResult.OK) {
                    // Bootstrap always wants the latest version
                    return version;
                } else if (result ==
                    VersionCompatibilityPlugin.CompatibilityResult.SKIP) {
                    // do nothing
                } else if (result ==
                    VersionCompatibilityPlugin.CompatibilityResult.INCOMPATIBLE) {
                    // As in the requested-version lookup, INCOMPATIBLE stops the scan at once.
                    throw new IncompatibleVersionException("The requested version is incompatible with the content repository");
                }
            } 
        }
        throw new IncompatibleVersionException("The requested version is incompatible with the content repository");
    }

    // Note that the real content of the application version is not used
    // in this case. The bootstrap case is only interested in the
    // version compatibility in requested version.
    private VersionLabelInfo _getRequestVersionLabelInfo(String applicationVersion,
                                                         String diffVersionLabel) {
        // A diff label that does not match by both name and application version falls through to
        // the final return.
        if (diffVersionLabel != null) {
            for (MdsContentVersion version : _getVersions()) {
                if (version.getApplicationVersion() != null &&
                    version.getApplicationVersion().equals(applicationVersion) &&
                    version.getLabel().getName().equals(diffVersionLabel)) {
                    return new MdsVersionLabelInfo(version);
                }
            }
        } else {
            // Iteration runs oldest first, so the earliest compatible version describes the
            // request.
            for (MdsContentVersion version : _getVersions()) {
                if (_isCompatibile(version, applicationVersion, version.getVersionCompatibilityExpression()) ==
                    VersionCompatibilityPlugin.CompatibilityResult.OK) {
                    return new MdsVersionLabelInfo(version);
                }
            }                   
        }
        // no matching version, so describe the request by its application
        // version only
        return new MdsVersionLabelInfo(null, applicationVersion, 0);
    }


    /**
     * Takes the read lock reentrantly, which also works when the caller holds the write lock.
     */
    private boolean _isVersionDeactivated(String versionLabel) {

        _reposReadLock.lock();
        try {
            // Callers must load the map first through _verifyDeactivatedVersionsInfoIsLoaded.
            if (_deactivatedVersionsInfo == null)
                throw new RuntimeException("deactivatedVersionsInfo map not initialized");
            String deactivatedVersionTimestamp = _deactivatedVersionsInfo.get(versionLabel);
            if (deactivatedVersionTimestamp == null) {
               return false;
            }
            return true;
        } finally {
            _reposReadLock.unlock();
        }
    }

    /**
     * The request side has no label and timestamp 0, so only its application version is available
     * to the plugin.
     */
    private VersionCompatibilityPlugin.CompatibilityResult _isCompatibile(MdsContentVersion version,
                                                                          String applicationVersion,
                                                                          String versionCompatibilityExpression) {
        return _versionCompatibilityPlugin.isCompatible(createVersionCompatibilityContext(versionCompatibilityExpression),
                                                      new MdsVersionLabelInfo(version),
                                                      new MdsVersionLabelInfo(null,
                                                                              applicationVersion,
                                                                              0));
    }

    // must be locked for read before entry
    private List<MdsContentVersion> _getVersions() {
        // Returns the current group's versions, rebuilding them first when the stale tracker has
        // no TRUE entry. The caller must hold the write lock or exactly one read hold: one read
        // hold is released before the write lock is requested, and any remaining read hold would
        // block that request.
        String cacheGroup = getContextCacheGroup();
        // A missing entry means stale; publish and label events remove entries.
        if (!Boolean.TRUE.equals(_staleVersionTracker.get(cacheGroup))) {
            // escalate the lock for regeneration based on staleness
            boolean writeLockHeld =
                this._reposWriteLock.isHeldByCurrentThread();
            // Releasing the read lock lets other threads run before the write lock is granted, so
            // staleness is checked again below.
            if (!writeLockHeld) {
                this._reposReadLock.unlock();
                this._reposWriteLock.lock();
            }
            try {
                // Another thread may have rebuilt the list while this one waited.
                if (!Boolean.TRUE.equals(_staleVersionTracker.get(cacheGroup))) {
                    _recalculateVersions();
                    _staleVersionTracker.put(cacheGroup, Boolean.TRUE);
                }
            } finally {
                if (!writeLockHeld) {
                    // downshift the lock back to read
                    this._reposReadLock.lock();
                    this._reposWriteLock.unlock();
                }
            }
        }

        // Read after any rebuild, still under the caller's lock.
        List<MdsContentVersion> versionsForCacheGroup =
            _getContentVersionsForCacheGroup(cacheGroup);
        return Collections.unmodifiableList(versionsForCacheGroup);
    }

    // cache group based content versions must be locked for read
    private List<MdsContentVersion> _getContentVersionsForCacheGroup(String cacheGroup) {
        // Returns the stored list itself, which _recalculateVersions made unmodifiable, or an
        // empty list for an unknown group.
        List<MdsContentVersion> versions =
            _existingLabelVersions.get(cacheGroup);
        if (versions == null) {
            return Collections.emptyList();
        }
        // The per-version dump runs only when this logger's own level is exactly FINER.
        if (_LOGGER.getLevel() == Level.FINER) {
           for (MdsContentVersion version :  versions) {
                _LOGGER.fine("mr-log-Latest Version Label = " + version.getLabel() +
                             " Desc = " + version.getDescription() +
                             " Customization Version = " + version.getCustomizationVersion() +
                             "Appl Version = " + version.getApplicationVersion() +
                             " VersionCompatibilityExpression = " + version.getVersionCompatibilityExpression() +
                             " Timestamp = " + version.getTimestamp());
        }
        }
             
        return versions;
    }

    // must be locked for read before entry
    private Set<String> _getChangedResources(MdsContentVersion from,
                                             MdsContentVersion to) {
        // Returns the canonical paths of documents under the source directory that differ between
        // the two labels, filtered by the session's customization layers; from must not be newer
        // than to.
        if (from == null || to == null) {
            throw new IllegalArgumentException("both 'from' and 'to versions must not be null");
        }
        if (!(from instanceof MdsContentVersion) ||
            !(to instanceof MdsContentVersion)) {
            throw new IllegalArgumentException("cannot respond to versions from unknown content repository");
        }
        // Equal timestamps pass this check.
        if (from.getTimestamp() > to.getTimestamp()) {
            throw new IllegalArgumentException("'from' version was later than 'to' version");
        }
        // Only the same object short-circuits; equal but distinct versions still go to MDS.
        if (from == to) {
            return Collections.emptySet();
        }

        // Uses the calling thread's session for both the project object and the layer values.
        MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
        MDSInstance mds = mdsSession.getMDSInstance();
        TransferUnitList changedDocs = null;
        try {
            // The diff must take the context of the 'to' version, so we
            // supply that in the form of the project mopart
            String projectPath =
                _buildResourcePath("project/",
                                   "project.mfrp");
            // The project document written by the constructor supplies the context for working out
            // layer values.
            MetadataObject projectMo = mdsSession.getMetadataObject(projectPath);
            CustConfig sessionCustConfig =
                mdsSession.getSessionOptions().getCustConfig();
            CustClassList custClasses =
                mdsSession.getMDSInstance().getCustomizationManager().getCustClassList(sessionCustConfig,
                                                                                       projectMo);

            // transform into filters that take into account the version in
            // 'mdsSession' mopart and determinated above
            List<CustLayerFilter> custFilters =
                new ArrayList<CustLayerFilter>();
            // One filter per customization class, carrying the layer's non-empty values when it
            // has any.
            for (int i = 0; i < custClasses.size(); i++) {
                CustomizationClass cc = custClasses.item(i);
                String layer = cc.getName();
                List<String> values = null;
                // get the session versions from the MDS session
                String[] returnedValues =
                    cc.getValue(mdsSession.getRestrictedSession(),
                                projectMo);
                // Null and empty strings are dropped, so an empty-string result leaves the layer
                // with no values.
                if (returnedValues != null) {
                    // check for empty string in place to indicate empty layer
                    // values while also working with older MDS versions
                    for (String s : returnedValues) {
                        if (s != null && !"".equals(s)) {
                            if (values == null) {
                                values =
                                        new ArrayList<String>(returnedValues.length);
                            }
                            values.add(s);
                        }
                    }
                }
                // construct the custom layer filter
                if (values == null) {
                    // A layer without values gets the filter built from its name alone.
                    custFilters.add(new CustLayerFilter(layer));
                } else {
                    custFilters.add(new CustLayerFilter(layer, values));
                }
            }
            // The diff is restricted by these layer filters.
            TransferOptions transferOptions =
                new TransferOptions(new TransferOption[] { new CustOption(custFilters) });

            // Prepare to evaluate a diff on the entire mobile repository
            String prefix =
                _buildResourcePath("source/", null);
            String path = prefix + "/**";
            // Compares the documents under "source/" between the from and to labels.
            changedDocs =
                    VersionTransferUnitList.create(mds, Collections.singletonList(path),
                                                   transferOptions,
                                                   true,
                                                   true,
                                                   from.getLabel().getName(),
                                                   to.getLabel().getName());
            // No changed documents gives the shared empty set.
            if (changedDocs.size() == 0) {
                return Collections.emptySet();
            }
            HashSet<String> ret = new HashSet<String>(changedDocs.size());
            Iterator<TransferUnit> units = changedDocs.iterator();
            while (units.hasNext()) {
                TransferUnit unit = units.next();
                // Document names are turned back into resource paths relative to the source
                // prefix.
                String filename =
                    RepositoryInternalUtils.getCanonicalName(prefix,
                                                             unit.getDocumentName());
                ret.add(filename);
            }
            return Collections.unmodifiableSet(ret);
        }
        catch (MDSException mdse) {
            _LOGGER.log(Level.SEVERE, mdse.getMessage(), mdse);
            throw new RuntimeException(mdse);
        }
        finally {
            // Cleared in finally, including after an early return.
            if (changedDocs != null) {
                changedDocs.clear();
            }
        }
    }

    /**
     * With failOnCacheMiss true, returns null when the group has no map; with false, creates and
     * stores one, which needs the write lock.
     */
    private Map<String, MdsCatalog> _getOrCreateCatalogMap(boolean failOnCacheMiss) {                
        // Asserts the write lock whenever the call may modify _catalogs.
        assert failOnCacheMiss || _reposWriteLock.isHeldByCurrentThread();
        
        String cacheGroup = getContextCacheGroup();
        Map<String, MdsCatalog> catalogMap = _catalogs.get(cacheGroup);
        if (catalogMap == null) {
            // Read-only callers never add a map.
            if (failOnCacheMiss) {
                return null;
            }
            
            // A new empty map is stored so later builds for this group land in it.
            catalogMap = new HashMap<String, MdsCatalog>();
            _catalogs.put(cacheGroup, catalogMap);
        }
        return catalogMap;
    }

    /**
     * Returns a catalog if it exists for the given version. Must only be
     * called with read lock held, and using the result only while read lock
     * is relevant. 
     * 
     * @param versionLabel required label to return the catalog
     * @return The cached catalog or null if not in the cache and is not
     * allowed to force creation
     */
    private MdsCatalog _getCatalog(String versionLabel) {
        // will not modify the cache map
        Map<String, MdsCatalog> catalogs = _getOrCreateCatalogMap(true);
        // No map means no catalog is cached for the current group.
        if (catalogs == null) {
            return null;
        }
        return catalogs.get(versionLabel);
    }

    // must be locked for write before entry
    private MdsCatalog _getOrCalculateCatalog(String cacheGroup,
        MdsContentVersion v, boolean failOnCacheMiss) {        
        // Returns the cached catalog for v; with failOnCacheMiss true a miss gives null, with
        // false the write lock must be held and the missing catalog is built. Building is
        // recursive: for versions [A,B,C] with nothing cached, asking for C builds A from the
        // listing, then B as A plus diff(A,B), then C as B plus diff(B,C).
        assert failOnCacheMiss || _reposWriteLock.isHeldByCurrentThread();
        
        _LOGGER.finer("mr-log-cacheGroup = " + cacheGroup + "MdsContentVersion = " +
                      v + "failOnCacheMiss = " + failOnCacheMiss);
            
        // do a quick validation to ensure we have a version we expect
        List<MdsContentVersion> labelVersions =
            _getContentVersionsForCacheGroup(cacheGroup);
        // A version outside this group's list raises IllegalStateException.
        int index = labelVersions.indexOf(v);
        if (index == -1) {
            throw new IllegalStateException("Version is not recognized");
        }

        Map<String, MdsCatalog> catalogs =
            _getOrCreateCatalogMap(failOnCacheMiss);
        // The map can only be null when failOnCacheMiss is true.
        if (catalogs == null) {
            if (failOnCacheMiss) {
                _LOGGER.finer("mr-log-null catalog returned");
            return null;
            }
        }
        // Catalogs are keyed by label name within the group's map.
        MdsCatalog catalog = catalogs.get(v.getLabel().getName());
        if (catalog == null && !failOnCacheMiss) {
            // The first version's catalog references every resource listed at build time.
            if (index == 0) { // first version
                Collection<String> baseResources = getResourceListing();
                HashMap<String, Reference> references =
                    new HashMap<String, Reference>();
                for (String p : baseResources) {
                    references.put(p,
                                   new MdsReference(this, v, p, Collections.<MdsReference>emptyList()));
                }
                catalog = new MdsCatalog(this, v, references);
            } else { // incremental save from previous catalog
                // The neighbour is taken from the group's list, so the order is creation time.
                MdsContentVersion previous = labelVersions.get(index - 1);
                MdsCatalog previousCatalog =
                    _getOrCalculateCatalog(cacheGroup, previous, false);
                // Only the paths that changed between the two labels are passed to
                // __applyMdsChangeLog.
                Set<String> changedFiles =
                    _getChangedResources(previous,
                                         v);
                catalog =
                        previousCatalog.__applyMdsChangeLog(this, v, changedFiles);
            }
            assert catalog != null;
            // Cached so later lookups and later versions reuse it.
            catalogs.put(v.getLabel().getName(), catalog);
            _LOGGER.finer("mr-log-catalog = " + catalog);
            _LOGGER.finer("mr-log-catalogs = " + catalogs);
        } else {
            _LOGGER.finer("mr-log-catalog = " + catalog);
        }
        return catalog;
    }

    // must be locked for write before entry
    private void _recalculateVersions() {        
        // Rebuilds the current group's versions from MDS labels: lists labels with this
        // repository's prefix, keeps those accepted for the group, orders them by creation time,
        // parses their descriptions, and installs a new catalog map along with the list. Requires
        // the write lock.
        MDSSession mdsSession =
            RepositoryInternalUtils.getMdsSessionOrFail();
        // TODO consider whether we should be using a tag here, although they
        // are not super useful without going into SQL or vmq
        VersionHelper vh = VersionHelper.get(mdsSession.getMDSInstance());

        _LOGGER.finer("mr-log-_recalculateVersions()");
        // The group is computed again here, so it is the one of the calling thread's session.
        String cacheGroup = getContextCacheGroup();
        List<MdsContentVersion> versionLabels =
            _getContentVersionsForCacheGroup(cacheGroup);
        // Keys are creation times, so iterating the map yields labels oldest first.
        TreeMap<Long, Label> newLabels =
            new TreeMap<Long, Label>(new MdsVersionComparator());
        // The prefix plus "%" is the pattern passed to getLabels.
        Iterator<Label> labels =
            vh.getLabels(_mdsNamespace, _labelPrefix + "%");

        // we want the list of all labels in order for this version lineage
        // that
        // also match the cache group
        while (labels.hasNext()) {

            Label label = labels.next();
            // Labels outside the prefix or the group are dropped; a label whose description has
            // the wrong number of parts throws while being checked.
            if (_acceptLabelForCacheGroup(label, cacheGroup)) {
                try {
                    // sort them by creation time and save
                    newLabels.put(label.getCreationTime(), label);
                } catch (MDSIOException ioe) {
                    throw new IllegalStateException("Could not calculate new version labels!",
                                                    ioe);
                }
            }
        }

        Set<Map.Entry<Long, Label>> sortedLabels =
            newLabels.entrySet();
        List<MdsContentVersion> newVersions =
            new ArrayList<MdsContentVersion>(sortedLabels.size());
        for (Map.Entry<Long, Label> e : sortedLabels) {
            Label currentLabel = e.getValue();
            // Parsing turns "__NO_VERSION__" into null for both version fields.
            Map<LabelInfo, String> labelInfo =
                _getInfoFromLabel(currentLabel);
            String applicationVersion =
                labelInfo.get(LabelInfo.APPLICATION_VERSION);
            String versionCompatibilityExpression =
                labelInfo.get(LabelInfo.VERSION_COMPATIBILITY_EXPRESSION);
            String custVersion = 
                labelInfo.get(LabelInfo.CUSTOMIZATION_VERSION);
            String description =
                labelInfo.get(LabelInfo.DESCRIPTION);
            newVersions.add(new MdsContentVersion(currentLabel, description, 
                                                  applicationVersion, versionCompatibilityExpression,
                                                  custVersion, e.getKey()));
        }

        // We recalculated the versions for a changed cache group, so clear the
        // catalog versions and create new maps pre-populated from the previous
        // map
        Map<String, MdsCatalog> previousCatalogs =
            _getOrCreateCatalogMap(false);
        // The replacement map starts empty apart from the catalogs carried over below.
        Map<String, MdsCatalog> newCatalogStore =
            new HashMap<String, MdsCatalog>();

        // try and save some effort rebuilding the cache by doing a quick linear
        // scan for previous catalog information
        for (int i = 0; i < versionLabels.size() && newVersions.size() < i;
             i++) {
            MdsContentVersion oldV = versionLabels.get(i);
            MdsContentVersion newV = newVersions.get(i);
            String label = oldV.getLabel().getName();
            // it is has been compacted in one of the labels, then we can't use
            // anything after
            if (!label.equals(newV.getLabel().getName())) {
                break;
            }
            MdsCatalog existingCatalog = previousCatalogs.get(label);
            if (existingCatalog != null) {
                newCatalogStore.put(label, existingCatalog);
            }
        }

        // Versions and catalogs for the group are replaced together, so dropped catalogs are
        // rebuilt lazily by _getOrCalculateCatalog.
        _catalogs.put(cacheGroup, newCatalogStore);
        _existingLabelVersions.put(cacheGroup, Collections.unmodifiableList(newVersions));
    }

    /**
     * Concatenates location, content directory, encoded id and path, adding "/" only when the path
     * lacks one, then escapes the result. With location L, "source/", id E and path "a.xml" the
     * result is L + "source/E/a.xml"; a null path gives the directory L + "source/E".
     */
    private String _buildResourcePath(String contentDir, String path) {
        String base = _mdsLocation + contentDir + _encodedAppId;
        if (path != null) {
            if (!path.startsWith("/")) {
                base += "/";
            }
            base += path;
        }
        return RepositoryInternalUtils.escapePath(base);
    }

    /**
     * Finds available resources.
     * 
     * @param searchCriteria The search criteria
     * @return Available resources that match the search criteria
     */
    private List<String> _getContents(String searchCriteria) {
        // Lists the source directory; _sandbox is passed along so a sandbox sees its own contents.
        String path =
            _buildResourcePath("source/", null);
        return
                RepositoryInternalUtils.getMdsListing(path, searchCriteria, _sandbox);
    }

    /**
     * Saves each non-directory entry under its entry name as the resource path, skipping project
     * and archive types; binaries go through saveBinaryResource and XML through
     * _saveVettedXmlResource.
     */
    private void _handleResourceImport(MDSSession session,
                                       ZipInputStream zipIs,
                                       ImportOptions io) throws IOException {
        for (ZipEntry entry = zipIs.getNextEntry(); entry != null; entry =
                                                                   zipIs.getNextEntry()) {
            // we really ignore directories in proxy management
            if (!entry.isDirectory()) {
                // The entry name becomes the resource path unchanged.
                String name = entry.getName();
                String ext = RepositoryInternalUtils.getExtension(name);
                // in our case the actual ingestion of the archive depends on
                // filtering
                // lower-level of the ZIP. Because the ZIP format streams, we
                // have to read past the end of the current stream entry
                // to determine if there is another entry in the
                // stream. So to reliably proceed to the next entry, we cannot
                // let the underlying MetadataService close the stream.
                InputStream guardedStream = new CloseGuardStream(zipIs);
                // TODO come up with a way to make this customizable
                if (!_isExtensionToSkipForImport(ext)) {
                    // With diff-on-import, unchanged binaries and semantically equal XML are not
                    // rewritten.
                    boolean diffOnImport = io.isDiffOnImport();
                    // Each entry without an XML extension is treated as binary.
                    if (!RepositoryInternalUtils.isXmlExtension(ext)) {
                        saveBinaryResource(session, name, guardedStream,
                                           diffOnImport, true);
                    } else {
                        _saveVettedXmlResource(session, name,
                                               guardedStream, diffOnImport);
                    }
                }
            }
        }
    }

    /**
     * Parses the XML without fetching external entities and stores it as a base document; any
     * parse or save failure becomes RuntimeException naming the file.
     */
    private void _saveVettedXmlResource(MDSSession session, String fileName,
                                        InputStream is,
                                        boolean onlyUpdateWhenChanged) {
        Document d = null;
        try {
            // Namespace awareness keeps element namespaces intact for MDS.
            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Customize the document factory to ignore external entity
            // resolution.
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId,
                                                 String systemId) {
                    // Each external entity or DTD reference resolves to empty content, so nothing
                    // is fetched during parsing.
                    return new InputSource(new StringReader(""));
                }
            });
            // The guarded stream lets parsing finish without closing the ZIP.
            d = db.parse(is);
        } catch (Exception e) {
            _LOGGER.severe("Could not import : " + fileName + " into the repository");
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // XML goes straight under "source/" with no proxy document.
        try {
            String path =
                _buildResourcePath("source/",
                                   fileName);
            _updateOrCreateBaseMdsDocument(session, d, path,
                                           onlyUpdateWhenChanged);
        } catch (Exception e) {
            _LOGGER.severe("Could not import : " + fileName + " into the repository");
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes d as a base document at path: names that are not metadata objects go through the
     * persistence transaction (create, or overwrite on exists), while metadata objects have their
     * root element replaced, or are created when missing. onlyUpdateWhenChanged only affects
     * metadata objects.
     */
    private void _updateOrCreateBaseMdsDocument(MDSSession session, Document d,
                                                String path,
                                                boolean onlyUpdateWhenChanged) throws Exception {
        DocumentName dName = DocumentName.create(path);
        // Non-metadata-object names cannot be edited through MetadataObject, so they are handled
        // at the persistence level.
        if (!dName.isMetadataObjectName()) {
            PTransaction trans = session.getPTransaction();
            try {
                // An existing document raises DocumentExistsException and is overwritten by
                // saveDocument below.
                trans.createDocument(dName, d);
            } catch (DocumentExistsException exists) {
                PContext pContext = session.getPContext();
                PDocument pDoc =
                    session.getPersistenceManager().getDocument(pContext,
                                                                dName);
                trans.saveDocument(pDoc, true, d);
            }
        } else {
            try {
                // This could be any arbitrary document, so the only way to 
                // allow for consistent treatment as part of the active 
                // session is to refactor the code to all be MetadataObject
                // based and update the existing document.
                MOReference reference = MOReference.create(path);
                // pass in null, null to disable any retained properties
                // we'll rebuild the properties on checkin with diff'ing
                MetadataObject mo =
                    session.getMutableMO(reference, null, null);
                // The existing document is kept and only its root element is replaced.
                Document existingDoc = mo.getDocument();
                // A semantic match leaves the stored document untouched.
                if (onlyUpdateWhenChanged) {
                    boolean isSameDoc =
                        RepositoryInternalUtils.diffDocumentsSemantically(existingDoc,
                                                                          d);
                    if (isSameDoc) {
                        return;
                    }
                }
                // importNode(..., true) deep-copies the new root into the existing document, since
                // nodes cannot move between documents.
                existingDoc.replaceChild(existingDoc.importNode(d.getDocumentElement(),
                                                                true),
                                         existingDoc.getDocumentElement());
            } catch (MetadataNotFoundException mnfe) {
                // A missing object is created from d directly.
                session.createMetadataObject(path, d);
            }
        }
    }

    /**
     * Accepts labels with this repository's prefix whose cache group equals the given one, or that
     * carry no cache group.
     */
    private boolean _acceptLabelForCacheGroup(Label label, String cacheGroup) {

        String labelName = label.getName();
        // Labels of other lineages or applications are rejected before their description is
        // parsed.
        if (!labelName.startsWith(_labelPrefix)) {
            return false;
        }

        Map<LabelInfo, String> labelInfo =
            _getInfoFromLabel(label);

        String labelCacheGroup =
            labelInfo.get(LabelInfo.CACHE_GROUP);
        // Import labels store "__NO_CACHE_GROUP__", which reads back as null here.
        if (labelCacheGroup == null) {
            // labels without a cache group apply to every cache group
            return true;
        }
        return cacheGroup.equals(labelCacheGroup);
    }

    /**
     * For lineage "abc" and encoded id E the prefix is "mafmrabc.E.".
     */
    private String _generateLabelPrefix() {
    	return "mafmr" + _currentVersionLineage + "." + _encodedAppId + ".";
    }

    /**
     * Three random characters followed by the current milliseconds, for example prefix +
     * "xyz1234567890123".
     */
    private String _generateUniqueLabel() {
        String nonce =
            RepositoryInternalUtils.createRandomString(3) + System.currentTimeMillis();
        return _labelPrefix + nonce;
    }

    /**
     * Parses a label description into LabelInfo values by position; the part count must equal the
     * number of LabelInfo constants or IllegalStateException is thrown.
     */
    private Map<LabelInfo, String> _getInfoFromLabel(Label versionLabel) {
        String info = versionLabel.getDescription();
        // String.split drops trailing empty strings, and a description containing the delimiter
        // adds parts; either changes the count and triggers the exception below.
        String[] parts = info.split("__MAFDELIM__");
        LabelInfo[] labelInfos = LabelInfo.values();
        // Parsing is positional, so the order in _createLabelInfo must match the LabelInfo
        // constants.
        if (parts.length != labelInfos.length) {
            throw new IllegalStateException("Label information is corrupted");
        }

        EnumMap<LabelInfo, String> infos =
            new EnumMap<LabelInfo, String>(LabelInfo.class);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            LabelInfo li = labelInfos[i];
            // Only the two version fields treat "__NO_VERSION__" as null.
            if ((LabelInfo.CUSTOMIZATION_VERSION.equals(li) ||
                 LabelInfo.APPLICATION_VERSION.equals(li)) &&
                "__NO_VERSION__".equals(part)) {
                part = null;
            }
            // assert boundary condition when getting info from a label
            if (LabelInfo.CACHE_GROUP.equals(li) &&
                "__NO_CACHE_GROUP__".equals(part)) {
                // A label without a cache group is stored with null, which
                // _acceptLabelForCacheGroup accepts for every group.
                part = null;
            }
            infos.put(li, part);
        }
        return Collections.unmodifiableMap(infos);
    }

    /**
     * Joins application version, customization version, cache group, description and compatibility
     * expression with the delimiter, for example
     * "1.0__MAFDELIM__1234__MAFDELIM____DEFAULT____MAFDELIM__first__MAFDELIM__1\\..*".
     */
    private String _createLabelInfo(String cacheGroup, String applicationVersion,
                                    String versionCompatibilityExpression,
                                    String customizationVersion,
                                    String description) {
        // keep in sync with array in the LabelInfo enum for consistent
        // processing
        return applicationVersion + "__MAFDELIM__" +
               customizationVersion + "__MAFDELIM__" +
               cacheGroup + "__MAFDELIM__" + description 
               + "__MAFDELIM__" + versionCompatibilityExpression;
    }


    /**
     * Extensions are compared with their leading dot; project, diagram, schema, rdf, zip and jar
     * entries are left out of the import.
     */
    private boolean _isExtensionToSkipForImport(String ext) {
        if (".jws".equals(ext) || ".jpr".equals(ext) ||
            ".adfc_diagram".equals(ext) || ".xsd".equals(ext) ||
            ".rdf".equals(ext)) {
            return true;
        } else if (".zip".equals(ext) || ".jar".equals(ext)) {
            // just go to resource management
            return true;
        } else {
            return false;
        }
    }

    /**
     * Milliseconds as a decimal string, so it is never "__NO_VERSION__".
     */
    private String _generateNewCustomizationVersion() {
        return (System.currentTimeMillis()) + "";
    }

    /**
     * Stamps the new customization version onto the manifest root: publish edits the customized
     * view through getResource, import edits the base object. A missing manifest throws
     * PublishException.
     */
    private void _updateApplicationManifest(MDSSession mdsSession, String newCustVersion, boolean isImport) throws
                                                                                                      PublishException {
        Document document = null;
        // Publish goes through the resource layer so the stamp lands in the session's customized
        // view.
        if (!isImport) {        
            Resource r =
                getResource("/adf/META-INF/maf-application.xml");
            if (r != null) {
                try {
                    document = r.getDocument();
                } catch (Exception ioe) {
                    _LOGGER.log(Level.SEVERE, ioe.getMessage(), ioe);
                    throw new PublishException(ioe.getMessage(), ioe);
                }
            }
        }else {
            // Import reads the base object with the (reference, null, null) form.
            try {
                String path =
                    _buildResourcePath("source/",
                                   "/adf/META-INF/maf-application.xml");
                MOReference reference = MOReference.create(path);
                MetadataObject mo =
                    mdsSession.getMutableMO(reference, null, null);
                document = mo.getDocument();
            } catch (MetadataNotFoundException e) {
                // do nothing - document is null 
            } catch (Exception e) {
                _LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new PublishException(e.getMessage(), e);
            }
        }

        // The change stays in the mutable document; _publish's next flush writes it.
        if (document != null) {
            Element root = document.getDocumentElement();
            // _generateNewCustomizationVersion returns digits, so on publish this always sets the
            // attribute.
            if (!"__NO_VERSION__".equals(newCustVersion)) {
                root.setAttributeNS(null, "customization-version",
                                    newCustVersion);
            }
            return;
        } else {
            // Aborts the publish before any label is created.
            throw new PublishException("Could not locate the application manifest file.");
        }
    }

    /**
     * Returns the base manifest's version attribute, or "__NO_VERSION__" when the manifest is
     * missing or the attribute is empty.
     */
    private String _determineApplicationVersionFromBaseManifestFile(MDSSession mdsSession) {
        Document document = null;
        try {
            String path =
                _buildResourcePath("source/",
                                   "/adf/META-INF/maf-application.xml");
            MOReference reference = MOReference.create(path);
            MetadataObject mo =
                mdsSession.getMutableMO(reference, null, null);
            document = mo.getDocument();
        } catch (MetadataNotFoundException e) {
            // this only pertains to the sandbox at download. By not throwing we roll back up to the error/rollback at publish time
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);                                              
            throw new RuntimeException(e);
        }
        // A missing manifest falls through to "__NO_VERSION__" and is left for publish to report.
        if (document != null) {
            Element root = document.getDocumentElement();
            // DOM returns an empty string when the attribute is absent.
            String applicationVersionInfo = root.getAttributeNS(null, "version");
            if (applicationVersionInfo != null && !"".equals(applicationVersionInfo)) {
                return applicationVersionInfo;
            }
        } 
        // Callers turn this value into null before exposing it.
        return "__NO_VERSION__";
    }

    /**
     * Returns the base manifest's version-compatibility-expression, or null when the manifest is
     * missing or the attribute is empty.
     */
    private String _determineVersionCompatibilityExpressionFromBaseManifestFile(MDSSession mdsSession) {
        Document document = null;
        try {
            String path =
                _buildResourcePath("source/",
                                   "/adf/META-INF/maf-application.xml");
            MOReference reference = MOReference.create(path);
            MetadataObject mo =
                mdsSession.getMutableMO(reference, null, null);
            document = mo.getDocument();
        } catch (MetadataNotFoundException e) {
            // do nothing - document is null 
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        if (document != null) {
            Element root = document.getDocumentElement();
            String versionCompatibilityExpression = root.getAttributeNS(null, "version-compatibility-expression");
            if (versionCompatibilityExpression != null && !"".equals(versionCompatibilityExpression)) {
                return versionCompatibilityExpression;
            }
        }  
        // null lets _publish fall back to the latest label's expression.
        return null;
    }

    /**
     * Fails the publish when the customized manifest's compatibility expression differs from the
     * base one; an empty attribute counts as absent, and two absent expressions agree.
     */
    private void _sanityCheckVersionCompatibilityExpressionForCustomizations(MDSSession mdsSession,
                                                                             String baseVersionCompatibilityExpression) throws PublishException {
        boolean foundError = false;
        // check customization mdds 
        Document d =
            loadXmlResource(mdsSession, "/adf/META-INF/maf-application.xml");
        // No manifest in the session view while the base one has an expression counts as a change.
        if (d == null) {
            // if there is a version compatiblity expression in root actual document then raise exception
            if (baseVersionCompatibilityExpression != null) {
                foundError = true;                                                                
            }
        } else {
            // Reads the customized view, so a customization layer's value is what gets compared.
            Element root = d.getDocumentElement();
            String versionCompatibilityExpression = root.getAttributeNS(null, "version-compatibility-expression");
            if (versionCompatibilityExpression != null && !"".equals(versionCompatibilityExpression)) {
                // Plain string equality; "1\\..*" against "1\\.*" fails.
                if (!versionCompatibilityExpression.equals(baseVersionCompatibilityExpression)) {
                    foundError = true;
                }
            } else {
                // A customization that removes the expression is also rejected.
                if (baseVersionCompatibilityExpression != null) {
                    foundError = true;
                } 
            }
        }
 
        // Thrown before any manifest change or label creation.
        if (foundError) {
            throw new PublishException("Change to the versionCompatibilityExpression in the application manfiest has been detected in a customization, which is an illegal operation, aborting publish."); 
        }                    
                   
    }

    /**
     * Wraps the ZIP stream and ignores close, so savers that close their input leave the
     * ZipInputStream open for getNextEntry; mark and reset are not passed on, so markSupported
     * stays false.
     */
    private static final class CloseGuardStream extends InputStream {

        /**
         * The wrapped stream, still owned by _handleResourceImport, which closes it after the last
         * entry.
         */
        private final InputStream _in;

        public CloseGuardStream(InputStream in) {
            _in = in;
        }

        @Override
        public int read() throws IOException {
            return _in.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return _in.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return _in.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return _in.skip(n);
        }

        @Override
        public int available() throws IOException {
            return _in.available();
        }

        /**
         * Closing the ZipInputStream here would stop iteration at the first entry.
         */
        @Override
        public void close() throws IOException {
            // do nothing - this is how we control the stream
        }
    }

    /*
     * Simple comparator for ordering the old and new label sets.
     */

    private static final class MdsVersionComparator implements Comparator<Long> {

        /**
         * Orders label creation times ascending for the TreeMap in _recalculateVersions.
         */
        public MdsVersionComparator() {
            super();
        }

        @Override
        public int compare(Long o1, Long o2) {
            if (o1 == o2) {
                return 0;
            }
            // Smaller times sort first, giving oldest-to-newest versions.
            return (o1 < o2) ? -1 : 1;
        }
    }

    /**
     * Used to build the application's path segment; an encoding IOException turns into
     * IllegalStateException without a cause.
     */
    private String _encodeApplicationId(String applicationId) {
        try {
            // Used to generate the unique path in MDS on overall manifest
            return RepositoryInternalUtils.safeBase64Encode(applicationId);
        } catch (IOException ioe) {
            // Should never happen
            throw new IllegalStateException();
        }
    }

    /**
     * Ten random characters, new for each instance.
     */
    private String _generateSourceIdentifier() {
        return RepositoryInternalUtils.createRandomString(10);
    }

    /**
     * Creates a repository for a new or refreshed application: writes the project document with a
     * new random lineage, so labels of earlier lineages no longer match the label prefix, and
     * flushes before the fields that depend on it are set.
     */
    MdsContentRepository(MdsContentRepositoryProvider provider, String sandbox,
                         Namespace mdsNamespace, String mdsLocation,
                         String applicationId, File tmpDir) throws UpdateException,
                                                                   Exception {
        super(provider);

        // Set first because _buildResourcePath and the project document need these values.
        _applicationId = applicationId;
        // Needed by _buildResourcePath below.
        _encodedAppId = _encodeApplicationId(applicationId);
        _mdsNamespace = mdsNamespace;
        _mdsLocation = mdsLocation;
        _sandbox = sandbox;
        _tempDirectory = tmpDir;

        // We do not lock this because we are constructing it. Followups will
        // lock
        MDSSession mdsSession =
            RepositoryInternalUtils.getMdsSessionOrFail();
        // The project document sits under "project/" and _getChangedResources reads it later.
        String projectPath =
            _buildResourcePath("project/",
                               "project.mfrp");

        String currentVersionLineage = null;
        try {
            // A new three-character lineage on each construction.
            currentVersionLineage =
                    RepositoryInternalUtils.createRandomString(3);
            Document project = RepositoryInternalUtils.createNewDocument();
            Element projMd =
                project.createElementNS("http://xmlns.oracle.com/adf/mf/repository/project",
                                        "project");
            project.appendChild(projMd);
            // The id attribute lets the second constructor restore the application id.
            projMd.setAttributeNS(null, "id", _applicationId);
            projMd.setAttributeNS(null, _VERSION_LINEAGE_ATTR,
                                  currentVersionLineage);
            // An existing project document is overwritten, replacing the stored lineage.
            _updateOrCreateBaseMdsDocument(mdsSession, project, projectPath,
                                           false);
            // Flushed so the lineage is persisted before labels use it.
            RepositoryInternalUtils.flushMds(mdsSession);
        } catch (Exception e) {
            throw new UpdateException("Error establishing project version lineage",
                                      e);
        }
        // Assigned after the try because the field is final.
        _currentVersionLineage = currentVersionLineage;
        // Depends on the lineage and encoded id assigned above.
        _labelPrefix = _generateLabelPrefix();
        _sourceId = _generateSourceIdentifier();
        // Wraps the default plugin through RepositoryInternalUtils.
        _versionCompatibilityPlugin = RepositoryInternalUtils.createVersionCompatibilityPlugin(createDefaultVersionCompatibilityPlugin());
    }


   public String getSandbox() {
       return _sandbox;
   }
    

   /**
    * Later calls to getCatalog, getVersionLabels, publish and the activation methods switch
    * between sandbox and label behaviour based on this value.
    */
   public void setSandbox(String sandbox) {
        _LOGGER.severe("TRACE:::: setSandbox(). from " + _sandbox + " to " + sandbox); 
        System.out.println("TRACE:::: setSandbox()  from " + _sandbox + " to " + sandbox);
       _sandbox = sandbox;
   }
    

    /**
     * Restores a repository from an existing project document: application id and lineage come
     * from its attributes, so labels of that lineage stay visible, and nothing is written.
     */
    MdsContentRepository(MdsContentRepositoryProvider provider,
                         String sandbox, Namespace mdsNamespace,
                         String mdsLocation, Document projectDocument,
                         File tmpDir) throws Exception {
        super(provider);
        _mdsNamespace = mdsNamespace;
        _mdsLocation = mdsLocation;
        _sandbox = sandbox;
        _tempDirectory = tmpDir;

        // Missing attributes read as empty strings, so the id or lineage may end up empty.
        Element project = projectDocument.getDocumentElement();
        _applicationId =
            project.getAttributeNS(null, "id");
        _encodedAppId = _encodeApplicationId(_applicationId);
        // Reusing the stored lineage keeps the label prefix of earlier publishes.
        _currentVersionLineage =
            project.getAttributeNS(null, _VERSION_LINEAGE_ATTR);

        _labelPrefix = _generateLabelPrefix();
        _sourceId = _generateSourceIdentifier();
        // TODO see if there is a worker based on the existing project to plug
        // into
        _versionCompatibilityPlugin = RepositoryInternalUtils.createVersionCompatibilityPlugin(createDefaultVersionCompatibilityPlugin());
    }
    

  /**
   * Loads the deactivated-versions map once, upgrading from the read lock to the write lock and
   * checking again; the caller must not hold a read lock, because the upgrade would then block.
   */
  private void _verifyDeactivatedVersionsInfoIsLoaded(MDSSession mdsSession) {
        _reposReadLock.lock();
        try {
            // Quick check under the read lock; most calls stop here.
            if (_deactivatedVersionsInfo == null) { // check again in a write lock
                _reposReadLock.unlock();
                // Another thread may have loaded the map between the unlock and this lock, hence
                // the second check.
                _reposWriteLock.lock();
                try {
                    if (_deactivatedVersionsInfo == null) {
                        Map<String, String> deactivatedVersionsInfo = 
                           __readDeactivatedVersionsInfo(_getDeactivatedVersionsFileName(), mdsSession, _mdsLocation);
                       
                        // null means no file exists yet.
                        if (deactivatedVersionsInfo != null) {
                            _deactivatedVersionsInfo = deactivatedVersionsInfo;                
                            String revisionStr = deactivatedVersionsInfo.get(_REVISION);
                            if(revisionStr == null) {
                                throw new RuntimeException("deactivatedVersions file missing revision string");
                            }
                            // A non-numeric revision throws NumberFormatException out of this
                            // method.
                            _deactivatedVersionsInfoRevision = Integer.parseInt(revisionStr);
                            String timestampStr = deactivatedVersionsInfo.get(_TIMESTAMP);
                            if(timestampStr == null) {
                                throw new RuntimeException("deactivatedVersions file missing timestamp string");
                            }
                            _deactivatedVersionsInfoTimestamp = Long.parseLong(timestampStr);
                        } else {
                            // Without a file, the map starts empty with revision 0 and timestamp
                            // 0.
                            _deactivatedVersionsInfo = new HashMap<String, String>();
                        }
                    }
                } finally {
                    // Taken back before the write lock is released, so the outer finally's unlock
                    // has a read hold to release.
                    _reposReadLock.lock();
                    _reposWriteLock.unlock();
                }
            }
        } finally {
            _reposReadLock.unlock();
        }
    }

 /**
  * Reads the persisted map from its streamed object; null when no stream exists, RuntimeException
  * when parsing fails, and the stream is closed either way.
  */
 static Map<String, String> __readDeactivatedVersionsInfo(String deactivatedVersionsPath, MDSSession mdsSession, String mdsLocation) {

   InputStream versionLabelIs = RepositoryInternalUtils.readStreamedObject(deactivatedVersionsPath, false, mdsSession, mdsLocation);
   // The streamed object is looked up relative to mdsLocation.
   if (versionLabelIs == null) {
     return null;
   }

   Map<String, String> deactivatedVersionsInfo = null;

   try {
       // The file content is parsed into a map of strings.
       deactivatedVersionsInfo = RepositoryInternalUtils.retrieveAsMap(versionLabelIs);
   } catch (java.io.IOException e) {
       _LOGGER.log(Level.SEVERE, e.getMessage(), e);
       throw new RuntimeException(e);
   } finally {
       // Close failures are ignored because the map has already been read or the error rethrown.
       try {
           if (versionLabelIs != null) {
               versionLabelIs.close();
           }
       } catch (java.io.IOException e) {}
   }

   return deactivatedVersionsInfo;
 }

    // Read the version label streamed object and replace matching version label. If the entry doesn't exist
    // Add as new content, or update with new version
    // If the version label is set to active then deactivated info will not contain an entry for it ( map key
    // will not contain version label)
    // If the version label is set to deactivated the map key will contain the version label
     public List<VersionLabelInfo>  _setActivationForLabels(String versionExpression, 
                                               boolean deactivateVersionLabel,
                                               MDSSession mdsSession) {

        // Stays empty in a sandbox, so nothing is changed there.
        ArrayList<VersionLabelInfo> processedVersionLabels = new ArrayList<VersionLabelInfo>();

        // In a sandbox the expression is not even compiled.
        if (_sandbox == null) {
            // With a null session the map is not loaded, and the per-label check throws if it was
            // never loaded before.
            if (mdsSession != null) {
              _verifyDeactivatedVersionsInfoIsLoaded(mdsSession);
          }
              
            // Matched against each label's whole application version; an invalid pattern throws
            // PatternSyntaxException.
            Pattern pattern = Pattern.compile(versionExpression);
            if (pattern != null) {
                // Called without holding the lock, which lets _getVersions upgrade as needed.
                List<VersionLabelInfo> versions = getVersionLabels();
                for (VersionLabelInfo version : versions) {
                    if (version.getApplicationVersion() != null && pattern.matcher(version.getApplicationVersion()).matches()) {
                        // Only labels whose state actually changed are returned.
                        if (_setActivationForLabel(version.getVersionLabel(), deactivateVersionLabel, mdsSession)) {
                          processedVersionLabels.add(version);
                        }
                    }
                }
            }
        }

        return processedVersionLabels;
    }

    /**
     * Switches one label's deactivation state and persists the whole map; returns false when the
     * label is already in the requested state. Example: at revision 4 a change writes revision 5
     * with the current time, and deactivation maps the label to that time.
     */
    private boolean _setActivationForLabel(String versionLabel, boolean deactivateVersion, MDSSession mdsSession) {
            
        _reposWriteLock.lock();
        try {
          // Calls _isVersionDeactivated while holding the write lock, which is allowed because the
          // read lock is taken reentrantly.
          if (deactivateVersion) {
            if (_isVersionDeactivated(versionLabel)) {
              return false;
            }
          } else {
              if (!_isVersionDeactivated(versionLabel)) {
                return false;
              }
          }
        
          // update the map containing the informatation we persist
     
          long now = System.currentTimeMillis();
        
          // revision must be incremented to change the etag associated with the
          // persisted file entry
          int newRevision = _deactivatedVersionsInfoRevision + 1;
          // Bookkeeping keys share the map with label entries, so they are persisted with it.
          _deactivatedVersionsInfo.put(_REVISION, String.valueOf(newRevision));
          _deactivatedVersionsInfo.put(_TIMESTAMP, String.valueOf(now));
          _deactivatedVersionsInfo.put(__VERSIONLABEL, versionLabel);
          _deactivatedVersionsInfo.put(__DEACTIVATED, String.valueOf(deactivateVersion));
          _deactivatedVersionsInfo.put(__SOURCE, getId());
          _deactivatedVersionsInfo.put(__APPID, getApplicationId());
     
          // update state that is exposed in this process even if the persisted
          // file write is unsuccessful
          _deactivatedVersionsInfoRevision = newRevision;
          // The next write builds on this revision.
          _deactivatedVersionsInfoTimestamp = now;
          // Deactivation records the label with the time of the change.
          if (deactivateVersion) {
             _deactivatedVersionsInfo.put(versionLabel, 
                                          String.valueOf(now ));
          } else {
             // Activation removes the entry; the earlier check guarantees it exists.
             String deactivatedTimestampString = _deactivatedVersionsInfo.remove(versionLabel);
             if(deactivatedTimestampString == null) {
                 throw new RuntimeException("Missing deactivated version label from deactivatedVersions file");
             }
          }

          // persist the map for cross process consumption
          InputStream contents = RepositoryInternalUtils.convertToStream(_deactivatedVersionsInfo);
          // The stream is closed after the write, whether or not the write succeeds.
          try {
             // Failures are logged and rethrown as RuntimeException.
             RepositoryInternalUtils.writeStreamedObject(_getDeactivatedVersionsFileName(), contents,
                                                         mdsSession, _mdsLocation);
          } finally {
               if (contents != null) {
                  contents.close();
              }
          }
        
        } catch (Exception e) {
            _LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            _reposWriteLock.unlock();
        }

        // Reached only after the map was written.
        return true;
     }

 
   // Firing of the activated and deactivated event occurs at the cross process level
    // based on events (or lack thereof as could be the case on a DESTROY scenario) 
    // triggered when the stream object was updated synchronously in this process or 
    // when the map was read on disk in another process. 
    void __handleDeactivatedVersionsUpdate(MDSSession mdsSession, ChangeType change, String versionLabel, boolean deactivated) {
     
      // Handles creation or update of the deactivated-versions file: re-reads it, adopts it when
      // it is newer than the cached state, and then fires DEACTIVATED or ACTIVATED. Other change
      // types return without reading or firing.
      if (!ChangeType.CREATE.equals(change) && !ChangeType.UPDATE.equals(change))  {
        // handled in a customized transactionBase listener based on label creation event
        return;
      }
        
      _reposWriteLock.lock();
      try {
        // Read under the write lock so adopting the file cannot interleave with a local change.
        Map<String, String> deactivatedVersionsInfo = 
                     __readDeactivatedVersionsInfo(_getDeactivatedVersionsFileName(), mdsSession, _mdsLocation);
        // a missing file still fires the event
        if (deactivatedVersionsInfo != null) {
          // check if we read a different set of files than what we already have in cache
          // (it could be for the case of the VM cache being cold or the same process in another thread
          // having already synchronously updated the cache)
          String revisionStr = deactivatedVersionsInfo.get(_REVISION);
          // A file without revision or timestamp returns early, and no event fires.
          if(revisionStr == null) {
             return;
          }
          int revision = Integer.parseInt(revisionStr);
          String timestampStr = deactivatedVersionsInfo.get(_TIMESTAMP);
          if(timestampStr == null) {
             return;
          }
          long timestamp = Long.parseLong(timestampStr);
          // A file that is not strictly newer than the cached state is ignored, which keeps this
          // process from replacing its own more recent write with an older read. A newer file's
          // revision and timestamp become the cached ones, so this process's next write follows it.
          if (!_isNewerRevision(_deactivatedVersionsInfoRevision, 
                                _deactivatedVersionsInfoTimestamp,
                                 revision, 
                                 timestamp)) {
                 return;
          }
          // The file replaces the in-memory map along with its revision and timestamp.
          _deactivatedVersionsInfo = deactivatedVersionsInfo;
          _deactivatedVersionsInfoRevision = revision;
          _deactivatedVersionsInfoTimestamp = timestamp;
        }
     } finally {
        _reposWriteLock.unlock();
     }
      // fire event outside the lock
      if (deactivated) {
        fireCatalogEvent( versionLabel, CatalogEvent.Type.DEACTIVATED);
      } else {
        fireCatalogEvent( versionLabel, CatalogEvent.Type.ACTIVATED);
      }
   }

    /**
     * True when the compared state is newer: a higher revision, or the same revision with a later
     * timestamp. Examples: (4,100) against (5,50) is true; (5,100) against (5,100) is false;
     * (5,100) against (5,101) is true; (6,0) against (5,999) is false.
     */
    private boolean _isNewerRevision(int revision, long timestamp,  
                                     int compareRevision,  long compareTimestamp) {
        // A lower incoming revision is older no matter what its timestamp is.
        if (revision > compareRevision) {
            return false;
        }
             
        // With equal revisions the timestamp must be strictly later.
        if (revision == compareRevision) {
            if (timestamp >= compareTimestamp) {
                return false;
            } 
        }
        
        return true;
    }

      
    /**
     * Builds "deactivatedVersions/" + encoded id + "/deactivatedVersions.mfdv"; callers pass
     * _mdsLocation separately to read and write it.
     */
    private String _getDeactivatedVersionsFileName()  {
        StringBuilder deactivatedVersionFileNamePath = new StringBuilder();
        deactivatedVersionFileNamePath.append("deactivatedVersions/").
                 append(_encodedAppId).append("/").append("deactivatedVersions").append(".").
                 append("mfdv");
        return deactivatedVersionFileNamePath.toString();
     }

    /**
     * Inner view of resource metadata; each call fetches the current thread's MDS session and
     * fails if there is none.
     */
    private final class MdsMutableContentMetadata extends MutableContentMetadata {

        @Override
        public String getResourceMetadata(String path, MetadataKey key) {
            // Reads go straight to MDS without taking the repository lock.
            MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
            return __getResourceMetadata(mdsSession, key, path);
        }

        @Override
        public void setResourceMetadata(String path, MetadataKey key,
                                        String value) throws UpdateException {
            MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
            _setResourceMetadata(mdsSession, path, key, value);
        }
    }
}
