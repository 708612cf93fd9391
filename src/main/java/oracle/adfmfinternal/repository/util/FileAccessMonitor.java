/*
 * Builds and caches snapshots of an application's repository content for a version label. Each
 * snapshot is a zip of the referenced files plus XML and JSON catalogs, an MD5 digest per file and
 * for the whole zip, and, for non-diff snapshots, an extracted copy of the files. getInfo caches
 * one FutureTask per key in a concurrent map, so each key is built once and shared by all callers;
 * getTempInfo builds without caching. A build signals MDS stores to poll when a sandbox is given,
 * resolves the catalog, and picks references: all of them, those changed since a label, or all
 * customized ones. It then drops paths matching exclude regexes and writes the result under a
 * random directory inside this instance's temp directory. One instance is kept in the ADF
 * application scope; destroy unregisters it and deletes its temp directory, and evict and delete
 * remove cached snapshots and their files.
 */
package oracle.adfmfinternal.repository.util;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.channels.ClosedByInterruptException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmf.repository.util.ResourceUtils;
import oracle.adfmfinternal.repository.mds.MdsCatalog;
import oracle.mds.config.NamespaceConfig;
import oracle.mds.config.PConfig;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.persistence.MetadataStore;
import oracle.mds.persistence.MetadataStoreCommunicator;

public
class FileAccessMonitor
{

  /**
   * Returns the cached snapshot for the key, building it on the calling thread when no other
   * thread has started one. Returns null if the build fails or the thread is interrupted.
   */
  public
  final 
  FileAccessInfo getInfo (
    String          cacheGroup,
    ContentRepository     repos,
    String                appId,
    String                versionLabel,
    String                diffedByLabel,
    List<String>           excludesList)
  {
    String key = _createKey(cacheGroup, appId, versionLabel, diffedByLabel, excludesList);
    
    // Fast path: an existing future, finished or still running, is reused without creating a task.
    Future<FileAccessInfo> f = _filesCache.get(key);
    
    if (f == null)
    {
      Callable<FileAccessInfo> eval = 
        new Callable<FileAccessInfo>()
      {
        public FileAccessInfo call ()
          throws InterruptedException, Exception
        {
          return _buildFileAccessInfo(cacheGroup, repos, appId, versionLabel, diffedByLabel, null, excludesList);
        }
      };
      
      FutureTask<FileAccessInfo> ft = new FutureTask<FileAccessInfo>(eval);
      // When two threads miss at once, putIfAbsent lets only one task in; the other thread gets
      // the winner's future and waits in f.get instead of building a second copy.
      f = _filesCache.putIfAbsent(key, ft);
      
      if (f == null)
      {
        f = ft;
        // FutureTask stores any exception from the build, so it reaches this thread through f.get
        // as an ExecutionException.
        ft.run();
      }
    }
    
    try
    {
      return f.get();
    }
    catch (ExecutionException ee)
    {
      // The two-argument remove drops the entry only if it still maps to this failed future, so a
      // later retry is not removed. Without removal, every later call would see the same failure.
      _filesCache.remove(key, f);
      
      Throwable cause = ee.getCause();
      
      // A missing catalog is an expected outcome and goes unlogged; the caller just receives null.
      if (!(cause instanceof NoCatalogFoundException))
      {
        _LOGGER.log(Level.SEVERE, cause.getMessage(), cause);
      }
    }
    catch (InterruptedException e)
    {
      _filesCache.remove(key, f);
      // Restores the interrupt flag cleared by f.get so callers further up can still see it.
      Thread.currentThread().interrupt();
    }
    
    return null;
  }
  
  /**
   * Builds a fresh, uncached snapshot, typically for a sandbox; nothing in this class tracks or
   * deletes its files unless the caller passes it to delete. A missing catalog escapes as the
   * private NoCatalogFoundException. An interrupt returns null with the flag restored.
   */
  public final FileAccessInfo getTempInfo (
    String          cacheGroup,
    ContentRepository     cr,
    String          appId,
    String          baseVersionLabel,
    String          diffedVersionLabel,
    String          sandboxName,
    List<String>    excludesList)
    throws NoContentAvailableException, IncompatibleVersionException
  {
    try
    {
      return _buildFileAccessInfo(cacheGroup, cr, appId, baseVersionLabel, diffedVersionLabel, sandboxName, excludesList);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * Remove any cached sets of files that happen to be associated
   * with the given versionLabel (regardless of the appId).
   * 
   * @param versionLabel
   */
  public final void evict (String versionLabel)
  {
    // Matching is a plain substring test on the whole key, so the label text also matches keys
    // where it appears in the appId, cache group, diff label or an exclude pattern.
    Set<String> toRemove = new HashSet<String>(10);
    
    for (String k : _filesCache.keySet())
    {
      if (k.contains(versionLabel))
      {
        toRemove.add(k);
      }
    }
    
    for (String k : toRemove)
    {
      // Removing the entry before waiting means new callers start a fresh build and are never
      // handed a future whose files are about to be deleted.
      Future<FileAccessInfo> faiFuture = _filesCache.remove(k);
      
      if (faiFuture != null)
      {
        try
        {
          // get waits for a build still in progress so its directory is deleted only after it has
          // been written; failed builds have nothing to delete.
          FileAccessInfo fai = faiFuture.get();
          delete(fai);
        }
        catch (Exception e)
        {
          // At this point - we don't really care.
        }
      }
    }
  }

  public
  final 
  void delete (FileAccessInfo fai)
  {
    // A null argument is ignored, so the null results of getInfo and getTempInfo can be passed
    // straight in.
    if (fai != null)
    {
      ResourceUtils.deleteRecursively( fai.__getRoot() );
    }
  }
  
  public
  final 
  void attach (ContentRepositoryProvider provider)
  {
  }
  
  /**
   * Unregisters this instance so the next getInstance creates a new one with a new temp directory.
   * The finally block deletes the temp directory even when no environment exists and the
   * IllegalStateException is thrown; a deletion failure is logged, not rethrown.
   */
  public
  final 
  void destroy (ContentRepositoryProvider provider)
  {
    try
    {
      ADFContext adfContext = ADFContext.getCurrent();

      if (adfContext.hasEnvironment())
      {
        Map<String, Object> appMap = adfContext.getApplicationScope();
        appMap.remove(FileAccessMonitor.class.getName());
      }
      else
      {
        throw new IllegalStateException("No environment registered on ADF Context");
      }
    }
    finally
    {
      try
      {
        ResourceUtils.deleteRecursively( _tempDir );
      }
      catch (Exception e)
      {
        // Don't reject the destroy request..
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }

  /**
   * Double-checked creation: the second read under the static lock stops two racing threads from
   * each storing a new instance. The ServletContext is only used when an instance is created.
   */
  public static 
  final
  FileAccessMonitor getInstance (ServletContext sc)
  {
    String key = FileAccessMonitor.class.getName();
    
    ADFContext adfContext = ADFContext.getCurrent();
    
    if (adfContext.hasEnvironment())
    {
      Map<String, Object> appMap = adfContext.getApplicationScope();
      FileAccessMonitor fam = (FileAccessMonitor) appMap.get(key);
      
      if (fam == null)
      {
        _SC_LOCK.lock();
        try
        {
          fam = (FileAccessMonitor) appMap.get(key);
          
          if (fam == null)
          {
            fam = new FileAccessMonitor(sc);
            appMap.put(key, fam);
          }
        }
        finally
        {
          _SC_LOCK.unlock();
        }
      }
      
      return fam;
    }
    else
    {
      throw new IllegalStateException("No environment registered on ADF Context");
    }
  }

  /**
   * Chooses which references go into the snapshot, then hands them to the writing overload.
   */
  private
  FileAccessInfo _buildFileAccessInfo (
    String       cacheGroup,
    ContentRepository  cr,
    String              appId,
    String              baseVersionLabel,
    String              diffedVersionLabel,
    String              sandboxName,
    List<String>        excludesList)
      throws InterruptedException, NoContentAvailableException, IncompatibleVersionException
  {
    _forceMdsPoll(sandboxName);
    
    // An unknown base label ends here as NoCatalogFoundException.
    Catalog                  catalog = _findCatalog(cr, appId, baseVersionLabel);
    boolean         requestingSandboxDiff;
    Collection<Reference> references;
    
    // A sandbox diff is recognised only when the base label is itself the sandbox name.
    requestingSandboxDiff = (sandboxName != null) && (baseVersionLabel.equals(sandboxName));
    
    if (diffedVersionLabel != null)
    {
      try
      {
        // The special label BOOTSTRAP selects every customized reference rather than a diff. Only
        // MdsCatalog supports it; any other catalog type raises a RuntimeException.
        if ("BOOTSTRAP".equals(diffedVersionLabel))
        {
          // We need to get all the files for the application (i.e., the ones that
          // need customization) not just the ones that were changed by a differing
          // version....
          if (!(catalog instanceof MdsCatalog))
            throw new RuntimeException("Getting all customizations not supported for: " + catalog.getClass().toString());
          
          references = ((MdsCatalog)catalog).getAllCustomizedReferences();
        }
        else
        {
          references = catalog.getChangedReferences(diffedVersionLabel);
        }
      }
      catch (CatalogNotFoundException cnfe)
      {
        // Converted to the private signal type so getInfo can recognise it and skip logging.
        throw new NoCatalogFoundException();
      }

      if (requestingSandboxDiff && !("BOOTSTRAP".equals(diffedVersionLabel)))
      {
        // We are asking for a sandbox diff - we must massage the returned list of references.
        // Specifically - we must check if the change that MDS found was just a false-positive.
        // To determine this, check the md5 digest of the sandbox's copy (from MDS) with the
        // digest determined from the versionLabel we are diffing from.
        //
        // If they match, then we KNOW that this is a false-positive and we should remove it
        // from the change list.
      
        FileAccessInfo previousLabelFileAccessInfo = getInfo(cacheGroup, cr, appId, diffedVersionLabel, null, excludesList);
  
        // The earlier label's snapshot comes through the cache, so its digests are computed once
        // and reused by later sandbox diffs. It is null if that label has no catalog or its build
        // failed. The copy allows removal while iterating.
        List<Reference> diffedReferences = new LinkedList<Reference>(references);
        Iterator<Reference> toCheckItor = diffedReferences.iterator();
        
        while (toCheckItor.hasNext())
        {
          try
          {
            Reference r = toCheckItor.next();
            String    path = r.getPath();
            
            String digestFromSandbox   = RepositoryInternalUtils.digestStream(r.openStream());
            // Without the earlier label's file set there is no digest to compare, so the file stays
            // in the diff.
            String digestFromDiffLabel = previousLabelFileAccessInfo == null ? null : previousLabelFileAccessInfo.getFileDigest(path);
          
            // Example: if the sandbox copy of /a.xml hashes to the same hex string stored for
            // /a.xml in the earlier label, it is dropped. If the hashes differ, or the path is
            // absent there so the stored digest is null, it stays.
            if ((digestFromSandbox == null) || (digestFromSandbox.equals(digestFromDiffLabel)))
            {
              // Either we were unable to grab the digest or the digest that we compared with
              // is the same.  In both these cases we will consider this to be a false-positive.
              toCheckItor.remove();
            }
          }
          catch (IOException ioe)
          {
            // Interrupted channel I/O becomes InterruptedException so getInfo removes the cache
            // entry and restores the flag.
            if (ioe instanceof ClosedByInterruptException )
            {
              throw new InterruptedException();
            }
            else
            {
              throw new RuntimeException(ioe);
            }
          }
        }
        
        references = diffedReferences;
      }
    }
    else
    {
      // No diff label means a full snapshot of every reference in the catalog.
      references = catalog.getReferences();
    }
    
    return _buildFileAccessInfo(references, cr, catalog, diffedVersionLabel, sandboxName, excludesList);
  }

  /**
   * Asks each MDS store in both namespace configuration lists to check for changes, so sandbox
   * content read afterwards is current. Without a sandbox, or with no persistence config, nothing
   * is signalled.
   */
  private
  void _forceMdsPoll (String sandboxName)
  {
    if (sandboxName != null)
    {
      /*
       * If we fail to grab a sandbox, don't capture the exception.
       * if we are unable to find the Env or Session, this is bigger problem
       * that we want to propagate!
       */
      MDSSession         mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
      MDSInstance     mdsInstance   = mdsSession.getMDSInstance();
      PConfig            pConfig    = mdsInstance.getPersistenceManager().getPConfig();
      
      if (pConfig != null)
      {
        _forceNamespaceConfigPoll(pConfig.getNamespaceConfig());
        _forceNamespaceConfigPoll(pConfig.getDefaultNamespaceConfig());
      }
    }

  }

  private
  void _forceNamespaceConfigPoll (List<NamespaceConfig> namespaceConfigs)
  {
    // Stores without a communicator are skipped.
    for (NamespaceConfig config : namespaceConfigs)
    {
      MetadataStore store = config.getMetadataStore();
      
      MetadataStoreCommunicator storeComm = store.getMetadataStoreCommunicator();
      
      if (storeComm != null)
      {
        storeComm.signalChanges();
      }
    }
  }

  /**
   * String.matches must match the whole path. Pattern /public_html/.*\.png excludes
   * /public_html/a.png, but pattern \.png excludes nothing. The first matching pattern decides.
   */
  private boolean shouldExclude(String rawPath, List<String> excludePatterns)
  {
    for (String pattern : excludePatterns)
    {
      System.out.println("Orlin: Matching raw path "+rawPath+" with pattern "+pattern);
      if (rawPath.matches(pattern))
      {
        System.out.println("Orlin: YES should exclude");
        return true;
      }
    }
    System.out.println("Orlin: No Don't exclude");
    return false;
  }

  private
  FileAccessInfo _buildFileAccessInfo (
    Collection<Reference>   allReferences,
    ContentRepository             cr,
    Catalog              catalog,
    String                   previousDiffLabel,
    String                   sandbox,
    List<String>         excludesList)
    throws InterruptedException
  {
    // An empty reference set yields a placeholder result with a count of zero, and no directory,
    // zip or catalog is created.
    if (allReferences.isEmpty())
    {
      return new FileAccessInfo(false, null, null, null, 0, null, null, null);
    }
    _forceMdsPoll(sandbox);
    Collection<Reference> references = new ArrayList<Reference>();
    
    // Add the Reference to final list only if it *should not be* excluded
    if (excludesList != null && excludesList.size() > 0)
    {
      System.out.println("Orlin: Fix for bug# 27946699");
      for (Reference ref : allReferences)
      {
        String rawPath = ref.getPath();
        if (!shouldExclude(rawPath, excludesList))
        {
          // Duplicates, as judged by Reference.equals, are dropped only on this filtering path;
          // without patterns every reference is copied as is.
          if (!references.contains(ref))
          {
            references.add(ref);
          }
        }
      }
    }
    else
    {
      // If no exclude patterns then add all references and return fileaccessinfo.
      references.addAll(allReferences);
    }
    
    Thread thread = Thread.currentThread();
    // Each build gets its own random directory, so concurrent builds, even for the same key, never
    // share files.
    String      uniquePath = RepositoryInternalUtils.createRandomString(12);
    File                baseDir = new File(_tempDir, uniquePath);
    
    baseDir.mkdirs();
    
    File          filesRoot = new File(baseDir, "files");
    
    filesRoot.mkdir();

    File               zip = new File(baseDir, "contents.zip");
    
    String jarDigest    = null;
    Map<String, String> fileDigests   = new HashMap<String, String>();
    String xmlCatalog    = null;
    String jsonCatalog    = null;

    try
    {
      List<Reference> sortedReferences = new ArrayList<Reference>( references );
      
      // Sorting by path fixes the zip entry order, so the zip bytes and their digest do not depend
      // on the catalog's iteration order.
      Collections.sort(sortedReferences, new ReferencePathComparator());

      MessageDigest zipDigest = RepositoryInternalUtils.md5Digest();
      // The digest sees every byte written to contents.zip, including the trailing directory that
      // is written when the stream closes.
      DigestOutputStream  zipDigestStream = new DigestOutputStream( new FileOutputStream( zip ), zipDigest );
      ZipOutputStream                zipOut = new ZipOutputStream( zipDigestStream );
      
      try
      {

        for ( Reference reference : sortedReferences )
        {
          String        rawPath = reference.getPath();
          // Raw paths are expected to start with a slash, which is stripped for the entry name:
          // /adf/META-INF/connections.xml becomes adf/META-INF/connections.xml, the name tested
          // below. Digests stay keyed by the raw path.
          String           path = rawPath.substring( 1 );
          ZipEntry       newEntry= new ZipEntry( path );

          // Entry timestamps come from the repository, which keeps the zip digest stable across
          // rebuilds of unchanged content.
          newEntry.setTime( reference.getTimestamp() );
          zipOut.putNextEntry( newEntry );
          InputStream iStream = null;
          if ("adf/META-INF/connections.xml".equals(path))
          {
            try
            {
              // Resolve EL within connections.xml, falling back to the raw stream.
              iStream = RepositoryInternalUtils.getResolvedELInputStream(reference.openStream()); 
              // A null resolved stream falls back to the raw content rather than failing.
              if (iStream == null)
                iStream = reference.openStream();              
            }
            catch (Exception ex)
            {
              throw new RuntimeException("Could not resolve EL within connections.xml.", ex);
            }
          }
          else
          {
            iStream = reference.openStream();
          }
          MessageDigest   digest = RepositoryInternalUtils.md5Digest();
          // The digest covers the bytes actually written, so for connections.xml it is the digest
          // of the EL-resolved text.
          DigestInputStream ds = new DigestInputStream(iStream, digest);

          ResourceUtils.copy(ds, zipOut, false);
          zipOut.closeEntry();

          byte[] result = digest.digest();
          String digestStr = RepositoryInternalUtils.toHex(result);
          
          fileDigests.put(rawPath, digestStr);
          // On interrupt the loop stops early, and the remaining references get neither a zip
          // entry nor a digest.
          if (thread.isInterrupted())
            break;
        }
      
        // Now we must construct the catalog file and place it within the zip file AND place the catalog
        // into the map to return as an XML string.
        //
        StringWriter        xmlCatalogWriter  = new StringWriter();
        BufferedWriter bufferedXmlCatalogWriter  = new BufferedWriter(xmlCatalogWriter);

        try
        {
          // Catalogs are generated from the filtered, unsorted references together with the
          // per-file digests.
          RepositoryInternalUtils.writeCatalogXmlResponse( bufferedXmlCatalogWriter, cr, references, fileDigests,null, catalog, previousDiffLabel, sandbox);
        }
        finally
        {
          // Closing flushes the buffered text into the StringWriter; the buffers are read only
          // after both writers are closed.
          bufferedXmlCatalogWriter.close();
        }

        StringWriter jsonCatalogWriter = new StringWriter();        
        BufferedWriter bufferedJsonCatalogWriter  = new BufferedWriter(jsonCatalogWriter);

        try
        {
          RepositoryInternalUtils.writeCatalogJsonResponse( bufferedJsonCatalogWriter, cr, references, fileDigests, null, catalog,
                                                            previousDiffLabel, sandbox );
        }
        finally
        {
          bufferedJsonCatalogWriter.close();
        }
        
        xmlCatalog    = xmlCatalogWriter.getBuffer().toString();
        jsonCatalog   = jsonCatalogWriter.getBuffer().toString();

        /* Catalog's files are now part of contents.zip */
        ZipEntry catalogEntry = new ZipEntry("META-INF/catalog.xml");
        // The catalog entries are added after all content files, so they are the zip's last
        // entries and have no entry in the digest map.
        zipOut.putNextEntry(catalogEntry);
        InputStream catalogRead = new ByteArrayInputStream(xmlCatalog.getBytes("UTF-8"));
        try
        {
          ResourceUtils.copy(catalogRead, zipOut, false);
        }
        finally
        {
          catalogRead.close();
        }
        zipOut.closeEntry();
        
        catalogEntry = new ZipEntry("META-INF/catalog.json");
        zipOut.putNextEntry(catalogEntry);
        catalogRead = new ByteArrayInputStream(jsonCatalog.getBytes("UTF-8"));
        try
        {
          ResourceUtils.copy(catalogRead, zipOut, false);
        }
        finally
        {
          catalogRead.close();
        }
        zipOut.closeEntry();
      }
      finally
      {
        // Closing finishes the zip and the digest stream, so the zip digest is complete only after
        // this finally block.
        zipOut.close();
      }
      
      byte[] zipDigestBytes = zipDigest.digest();
      jarDigest = RepositoryInternalUtils.toHex(zipDigestBytes);
  
      // When we have been asked to unzip the files then we will create directories for 
      // each.
      //
      // IMPL:  We will only create the extracted resources if we are not diffing
      //        against another label.
      //
      boolean unzipResources = (previousDiffLabel == null);

      // Only full snapshots are extracted; a diff snapshot keeps an empty files directory next to
      // its zip.
      if (unzipResources)
      {
        // Extraction is skipped once the thread is interrupted.
        if (!thread.isInterrupted())
        {
          ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zip));
          ResourceUtils.unzipToDir(zipIn, filesRoot);
        }
      }
    }
    catch (IOException ioe)
    {
      // The partial build directory is removed before the error propagates, so failed builds leave
      // no files behind.
      ResourceUtils.deleteRecursively(baseDir);
      
      if (ioe instanceof ClosedByInterruptException)
      {
        throw new InterruptedException();
      }
      
      throw new RuntimeException("Could not write out the files.", ioe);
    }
    
    // The first flag is true only for full snapshots; the count is the filtered reference count.
    return new FileAccessInfo((previousDiffLabel == null), filesRoot, zip, jarDigest, references.size(), fileDigests, xmlCatalog, jsonCatalog);
  }
  
  private
  Catalog _findCatalog (ContentRepository cr, String appId, String versionLabel)
    throws NoContentAvailableException, IncompatibleVersionException
  {
    Catalog catalog = null;
    
    try
    {
      // Only the version label selects the catalog; the repository instance supplies it.
      catalog = cr.getCatalog(versionLabel);
    }
    catch (CatalogNotFoundException cnfe)
    {
      throw new NoCatalogFoundException();
    }
    
    return catalog;
  }
  
  /**
   * Example: appId app, label v2, no group, diff label v1, one pattern .*\.png gives
   * app__;;__v2__;;__v1__;;__.*\.png. The same patterns in another order give a different key.
   */
  private
  String _createKey (String cacheGroup, String appId, String versionLabel, String diffedLabel, List<String> excludesList)
  {
    String key = appId.toString() + _SEP + versionLabel;
    
    if (cacheGroup != null)
    {
      key += (_SEP + cacheGroup);
    }
    
    if (diffedLabel != null)
    {
      key += (_SEP + diffedLabel);
    }
    
    if (excludesList != null && excludesList.size() > 0)
    {
      for (String ex : excludesList)
      {
        key += (_SEP + ex);
      }
    }
    return key;
  }
  
  /**
   * Each instance works in its own directory, named with a random five-character suffix under the
   * servlet's temp directory.
   */
  private FileAccessMonitor (ServletContext sc)
  {
    _scRef = new WeakReference<ServletContext>(sc);
    
    File scTempDir = RepositoryInternalUtils.getTempDirectory(sc);
    File tempDir    = new File(scTempDir, "cr-file-monitor-" + RepositoryInternalUtils.createRandomString(5));
        
    tempDir.mkdirs();
    
    _tempDir = tempDir;
  }
  
  /**
   * Plain String.compareTo orders by UTF-16 code unit, so /B sorts before /a.
   */
  private static final class ReferencePathComparator implements Comparator<Reference>
  {
    public int compare (Reference r1, Reference r2)
    {
      return r1.getPath().compareTo(r2.getPath());
    }
  }
  
  /**
   * Marker exception that lets getInfo tell a missing catalog apart from real build failures.
   */
  private static final class NoCatalogFoundException extends RuntimeException
  {
  }
  
  private final WeakReference<ServletContext>                   _scRef;
  private final File                                            _tempDir;
  /**
   * Holds futures rather than finished results so that concurrent callers of one key share a
   * single build.
   */
  private final ConcurrentMap<String, Future<FileAccessInfo>>   _filesCache = new ConcurrentHashMap<String, Future<FileAccessInfo>>();
  private final static Logger                                   _LOGGER;
  private final static String                                   _SEP;
  /**
   * Static, so instance creation is serialized across every application scope using this class.
   */
  private final static ReentrantLock                            _SC_LOCK;
  
  static
  {
    _LOGGER = Logger.getLogger(FileAccessMonitor.class.getName());
    _SC_LOCK = new ReentrantLock();
    // Separator between key parts in _createKey.
    _SEP = "__;;__";
  }
}
