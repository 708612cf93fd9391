// Stand-in for the store session: reads the store as of its version context plus its own unflushed changes.
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PManager;
import oracle.mds.persistence.PTransaction;
import oracle.mds.sandbox.SandboxUsage;
import oracle.mds.versioning.VersionContext;

/**
 * A session pinned to a label reads the documents as of that label; one with a sandbox reads
 * the sandbox's overlay first and writes into it; any other reads and writes mainline. Mutable
 * objects are live documents, written back on flush when they changed.
 */
public class MDSSession
{
  MDSSession(MDSInstance instance, SessionOptions options)
  {
    _instance = instance;
    _options = options;
    VersionContext vc = options.getVersionContext();
    _label = vc == null ? null : vc.__labelName();
    SandboxUsage sandbox = vc == null ? null : vc.__sandboxUsage();
    _sandbox = sandbox == null ? null : sandbox.getSandboxName();
  }

  public MDSInstance getMDSInstance()
  {
    return _instance;
  }

  public SessionOptions getSessionOptions()
  {
    return _options;
  }

  /**
   * A copy of the document to read.
   */
  public MetadataObject getMetadataObject(String name)
    throws ReferenceException, MetadataNotFoundException
  {
    if (name == null || !name.startsWith("/"))
      throw new ReferenceException("Not an absolute document name: " + name);

    return getMetadataObject(MOReference.create(name));
  }

  public synchronized MetadataObject getMetadataObject(MOReference reference)
    throws MetadataNotFoundException
  {
    String name = reference.getName();
    byte[] contents = __read(name);
    if (contents == null)
      throw new MetadataNotFoundException("No document " + name);

    return new MetadataObject(MDSInstance.__parse(contents), _metadata(name));
  }

  /**
   * The live document, written back on the next flush when it has changed.
   */
  public synchronized MetadataObject getMutableMO(MOReference reference)
    throws MetadataNotFoundException
  {
    String name = reference.getName();
    MetadataObject mo = _mutable.get(name);
    if (mo == null)
    {
      byte[] contents = __read(name);
      if (contents == null)
        throw new MetadataNotFoundException("No document " + name);

      mo = new MetadataObject(MDSInstance.__parse(contents), _metadata(name));
      mo.__setSaved(MDSInstance.__serialize(mo.getDocument()));
      _mutable.put(name, mo);
    }
    return mo;
  }

  public MetadataObject getMutableMO(MOReference reference, Object retainedProperties, Object options)
    throws MetadataNotFoundException
  {
    return getMutableMO(reference);
  }

  public synchronized void createMetadataObject(String name, org.w3c.dom.Document document)
    throws MetadataExistsException
  {
    if (__read(name) != null)
      throw new MetadataExistsException("Document " + name + " exists already");

    _mutable.put(name, new MetadataObject(document, new ExtendedMetadata(new Properties())));
  }

  public PTransaction getPTransaction()
  {
    return new PTransaction(this);
  }

  public PContext getPContext()
  {
    return new PContext();
  }

  public PManager getPersistenceManager()
  {
    return _instance.getPersistenceManager();
  }

  public RestrictedSession getRestrictedSession()
  {
    return new RestrictedSession();
  }

  /**
   * The content of the document as this session sees it, unflushed changes included, or null.
   */
  public synchronized byte[] __read(String name)
  {
    if (_streamed.containsKey(name))
      return _streamed.get(name);

    MetadataObject mo = _mutable.get(name);
    if (mo != null)
      return MDSInstance.__serialize(mo.getDocument());

    return _instance.__read(name, _label, _sandbox);
  }

  /**
   * The names of the documents below the folder as this session sees them.
   */
  public synchronized Set<String> __list(String folder)
  {
    Set<String> names = new HashSet<String>(_instance.__list(folder, _label, _sandbox));
    for (String name : _mutable.keySet())
    {
      if (name.startsWith(folder))
        names.add(name);
    }
    for (String name : _streamed.keySet())
    {
      if (name.startsWith(folder))
        names.add(name);
    }
    return names;
  }

  synchronized void __putStreamed(String name, byte[] contents)
  {
    _streamed.put(name, contents);
  }

  /**
   * Writes the changed documents, the streamed contents and the changed extended metadata.
   */
  public synchronized void __flush()
    throws MDSIOException
  {
    if (_label != null)
      throw new IllegalStateException("A session pinned to label " + _label + " cannot be written");

    Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
    Map<String, Properties> metadata = new LinkedHashMap<String, Properties>();
    Map<MetadataObject, byte[]> saved = new LinkedHashMap<MetadataObject, byte[]>();
    for (Map.Entry<String, MetadataObject> e : _mutable.entrySet())
    {
      MetadataObject mo = e.getValue();
      byte[] contents = MDSInstance.__serialize(mo.getDocument());
      if (!Arrays.equals(contents, mo.__getSaved()))
      {
        documents.put(e.getKey(), contents);
        saved.put(mo, contents);
      }
      if (mo.getExtendedMetadata().__takeChanged())
        metadata.put(e.getKey(), mo.getExtendedMetadata().__values());
    }
    documents.putAll(_streamed);

    _instance.__write(documents, metadata, _sandbox);

    for (Map.Entry<MetadataObject, byte[]> e : saved.entrySet())
      e.getKey().__setSaved(e.getValue());
    _streamed.clear();
  }

  @Override
  public String toString()
  {
    return "MDSSession[label=" + _label + ", sandbox=" + _sandbox + "]";
  }

  private ExtendedMetadata _metadata(String name)
  {
    return new ExtendedMetadata(_instance.__readMetadata(name, _sandbox));
  }

  private final MDSInstance _instance;
  private final SessionOptions _options;
  private final String _label;
  private final String _sandbox;
  private final Map<String, MetadataObject> _mutable = new LinkedHashMap<String, MetadataObject>();
  private final Map<String, byte[]> _streamed = new LinkedHashMap<String, byte[]>();
}
