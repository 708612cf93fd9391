// Stand-in for the store instance: a small metadata store kept in one folder of the file system.
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.mds.change.ChangeType;
import oracle.mds.change.MOChange;
import oracle.mds.cust.CustomizationManager;
import oracle.mds.notifications.NotificationManager;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PManager;
import oracle.mds.sandbox.SandboxChangeType;
import oracle.mds.versioning.Label;

import org.w3c.dom.Document;

/**
 * One instance per store folder per JVM. Everything the store knows lives in that folder, so a
 * new JVM sees the same content:
 * <ul>
 * <li>mainline/NAME: the current content of the document NAME (an absolute path);</li>
 * <li>sandboxes/SB/NAME: the overlay of sandbox SB, read before mainline by its sessions;</li>
 * <li>metadata/AREA/NAME.properties: the extended metadata of a document (AREA is mainline or
 * a sandbox's name);</li>
 * <li>labels/LABEL.properties: a label, naming the content of each of its documents;</li>
 * <li>blobs/DIGEST: content kept for labels, by its SHA-256 digest.</li>
 * </ul>
 */
public class MDSInstance
{
  /**
   * The instance of the store folder, made on first use.
   */
  public static MDSInstance __get(File folder)
  {
    File dir = folder.getAbsoluteFile();
    return _INSTANCES.computeIfAbsent(dir.getPath(), k -> new MDSInstance(dir));
  }

  public MDSSession createSession(SessionOptions options, Object subject)
  {
    return new MDSSession(this, options);
  }

  public CustomizationManager getCustomizationManager()
  {
    return new CustomizationManager();
  }

  public PManager getPersistenceManager()
  {
    return new PManager(this);
  }

  // ---- reading -------------------------------------------------------------------------------

  /**
   * The content of the document as a session with the given label or sandbox sees it, or null.
   */
  public byte[] __read(String name, String label, String sandbox)
  {
    try
    {
      if (label != null)
      {
        String digest = __label(label).__contents().get(name);
        return digest == null ? null : Files.readAllBytes(_blob(digest).toPath());
      }

      File file = sandbox == null ? null : _file(_sandboxFolder(sandbox), name);
      if (file == null || !file.isFile())
        file = _file(_mainline, name);

      return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Could not read " + name, e);
    }
  }

  /**
   * The names of the documents below the folder, as a session with the given label or sandbox
   * sees them.
   */
  public Set<String> __list(String folder, String label, String sandbox)
  {
    Set<String> names = new HashSet<String>();
    if (label != null)
    {
      for (String name : __label(label).__contents().keySet())
      {
        if (name.startsWith(folder))
          names.add(name);
      }
      return names;
    }

    _collect(_file(_mainline, folder), folder, names);
    if (sandbox != null)
      _collect(_file(_sandboxFolder(sandbox), folder), folder, names);

    return names;
  }

  public Properties __readMetadata(String name, String sandbox)
  {
    Properties values = new Properties();
    File file = _metadataFile(name, sandbox);
    if (!file.isFile() && sandbox != null)
      file = _metadataFile(name, null);

    if (file.isFile())
    {
      try (InputStream in = new FileInputStream(file))
      {
        values.load(in);
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Could not read the metadata of " + name, e);
      }
    }
    return values;
  }

  // ---- writing -------------------------------------------------------------------------------

  /**
   * Writes the documents and metadata of a flush into mainline or the sandbox's overlay, then
   * tells the notification listeners about every document it created or changed.
   */
  public void __write(Map<String, byte[]> documents, Map<String, Properties> metadata, String sandbox)
    throws MDSIOException
  {
    List<MOChange> changes = new ArrayList<MOChange>();
    synchronized (this)
    {
      File area = sandbox == null ? _mainline : _sandboxFolder(sandbox);
      try
      {
        for (Map.Entry<String, byte[]> e : documents.entrySet())
        {
          String name = e.getKey();
          byte[] old = __read(name, null, sandbox);
          if (old != null && java.util.Arrays.equals(old, e.getValue()))
            continue;

          _writeFile(_file(area, name), e.getValue());
          changes.add(new MOChange(old == null ? ChangeType.CREATE : ChangeType.UPDATE, MOReference.create(name)));
        }

        for (Map.Entry<String, Properties> e : metadata.entrySet())
        {
          File file = _metadataFile(e.getKey(), sandbox);
          file.getParentFile().mkdirs();
          try (OutputStream out = new FileOutputStream(file))
          {
            e.getValue().store(out, null);
          }
        }
      }
      catch (IOException e)
      {
        throw new MDSIOException("Could not write to the store " + _root + ": " + e);
      }

      if (sandbox == null)
        _known = _scanMainline();
    }

    _notify(changes);
  }

  // ---- labels --------------------------------------------------------------------------------

  /**
   * Records the current content of every mainline document below the namespaces under the name.
   */
  public synchronized void __createLabel(String name, String description, String[] namespaces)
    throws MDSIOException
  {
    try
    {
      Properties label = new Properties();
      for (String namespace : namespaces)
      {
        for (String document : __list(namespace, null, null))
        {
          byte[] contents = __read(document, null, null);
          String digest = _digest(contents);
          File blob = _blob(digest);
          if (!blob.isFile())
            _writeFile(blob, contents);
          label.setProperty(document, digest);
        }
      }

      long time = Math.max(System.currentTimeMillis(), _lastLabelTime() + 1);
      label.setProperty(Label.DESCRIPTION_KEY, description == null ? "" : description);
      label.setProperty(Label.TIME_KEY, Long.toString(time));
      label.setProperty(Label.NAMESPACES_KEY, String.join(" ", namespaces));

      _labelFolder.mkdirs();
      File file = new File(_labelFolder, _fileName(name) + ".properties");
      File temp = new File(_labelFolder, "." + file.getName() + ".tmp");
      try (OutputStream out = new FileOutputStream(temp))
      {
        label.store(out, name);
      }
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      _labels.put(name, new Label(name, label));
    }
    catch (IOException e)
    {
      throw new MDSIOException("Could not create label " + name + ": " + e);
    }
  }

  /**
   * The labels of the store, by name.
   */
  public synchronized Map<String, Label> __labels()
  {
    File[] files = _labelFolder.listFiles((d, n) -> n.endsWith(".properties") && !n.startsWith("."));
    for (File file : files == null ? new File[0] : files)
    {
      String name = _nameOf(file.getName().substring(0, file.getName().length() - ".properties".length()));
      if (!_labels.containsKey(name))
      {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
          p.load(in);
        }
        catch (IOException e)
        {
          throw new IllegalStateException("Could not read label " + file, e);
        }
        _labels.put(name, new Label(name, p));
      }
    }
    return new TreeMap<String, Label>(_labels);
  }

  public Label __label(String name)
  {
    Label label = __labels().get(name);
    if (label == null)
      throw new IllegalArgumentException("No label " + name + " in the store " + _root);
    return label;
  }

  // ---- sandboxes and rescans -----------------------------------------------------------------

  /**
   * The names of the sandbox folders.
   */
  public List<String> __sandboxes()
  {
    String[] names = _sandboxes.list();
    List<String> list = new ArrayList<String>();
    if (names != null)
      Collections.addAll(list, names);
    Collections.sort(list);
    return list;
  }

  /**
   * Rescans the folder for changes made by another process: documents created or changed in
   * mainline, and sandboxes removed, are told to the listeners.
   */
  public void __signalChanges()
  {
    List<MOChange> changes = new ArrayList<MOChange>();
    List<String> destroyed = new ArrayList<String>();
    synchronized (this)
    {
      Map<String, String> now = _scanMainline();
      for (Map.Entry<String, String> e : now.entrySet())
      {
        String before = _known.get(e.getKey());
        if (!e.getValue().equals(before))
          changes.add(new MOChange(before == null ? ChangeType.CREATE : ChangeType.UPDATE,
                                   MOReference.create(e.getKey())));
      }
      _known = now;

      List<String> sandboxes = __sandboxes();
      for (String sandbox : _knownSandboxes)
      {
        if (!sandboxes.contains(sandbox))
          destroyed.add(sandbox);
      }
      _knownSandboxes = sandboxes;
    }

    _notify(changes);
    try
    {
      for (String sandbox : destroyed)
        NotificationManager.get(this).__fireSandbox(this, sandbox,
                                                    new SandboxChangeEvent(sandbox, SandboxChangeType.SANDBOX_DESTROYED));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  // ---- XML -----------------------------------------------------------------------------------

  public static Document __parse(byte[] contents)
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contents));
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Not an XML document", e);
    }
  }

  public static byte[] __serialize(Document document)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(document), new StreamResult(out));
      return out.toString().getBytes("UTF-8");
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Could not write the document", e);
    }
  }

  // ---- internals -----------------------------------------------------------------------------

  private MDSInstance(File root)
  {
    _root = root;
    _mainline = new File(root, "mainline");
    _sandboxes = new File(root, "sandboxes");
    _labelFolder = new File(root, "labels");
    _mainline.mkdirs();
    _sandboxes.mkdirs();
    _known = _scanMainline();
    _knownSandboxes = __sandboxes();
  }

  private void _notify(List<MOChange> changes)
  {
    if (changes.isEmpty())
      return;

    try
    {
      NotificationManager.get(this).__fire(this, changes);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private Map<String, String> _scanMainline()
  {
    Set<String> names = new HashSet<String>();
    _collect(_mainline, "", names);
    Map<String, String> signatures = new HashMap<String, String>();
    for (String name : names)
    {
      File file = _file(_mainline, name);
      signatures.put(name, file.length() + ":" + file.lastModified());
    }
    return signatures;
  }

  private static void _collect(File dir, String prefix, Set<String> names)
  {
    File[] children = dir.listFiles();
    if (children == null)
      return;

    String base = prefix.endsWith("/") ? prefix : prefix + "/";
    for (File child : children)
    {
      if (child.getName().startsWith(".") && child.getName().endsWith(".tmp"))
        continue;
      if (child.isDirectory())
        _collect(child, base + child.getName(), names);
      else
        names.add(base + child.getName());
    }
  }

  private long _lastLabelTime()
  {
    long last = 0;
    for (Label label : __labels().values())
      last = Math.max(last, label.__time());
    return last;
  }

  private static void _writeFile(File file, byte[] contents)
    throws IOException
  {
    file.getParentFile().mkdirs();
    File temp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
    Files.write(temp.toPath(), contents);
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static File _file(File area, String name)
  {
    return new File(area, name.startsWith("/") ? name.substring(1) : name);
  }

  private File _sandboxFolder(String sandbox)
  {
    return new File(_sandboxes, sandbox);
  }

  private File _metadataFile(String name, String sandbox)
  {
    return new File(new File(_root, "metadata/" + (sandbox == null ? "mainline" : "sandbox-" + sandbox)),
                    name + ".properties");
  }

  private File _blob(String digest)
  {
    return new File(_root, "blobs/" + digest);
  }

  private static String _digest(byte[] contents)
  {
    try
    {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(contents))
        hex.append(String.format("%02x", b));
      return hex.toString();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String _fileName(String labelName)
  {
    try
    {
      return java.net.URLEncoder.encode(labelName, "UTF-8");
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String _nameOf(String fileName)
  {
    try
    {
      return java.net.URLDecoder.decode(fileName, "UTF-8");
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private final File _root;
  private final File _mainline;
  private final File _sandboxes;
  private final File _labelFolder;
  private final Map<String, Label> _labels = new HashMap<String, Label>();
  private Map<String, String> _known;
  private List<String> _knownSandboxes;

  private static final Map<String, MDSInstance> _INSTANCES = new ConcurrentHashMap<String, MDSInstance>();
}
