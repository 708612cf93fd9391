/*
 * Each test gets its own store folder and server, and the app is primed with one request and an
 * import of application demo 1.0 over JMX, which makes the first version label. Most tests call
 * `publishChanges` first; it edits three resources inside the app, publishes a second label, and
 * stores both labels in `_labelA` and `_labelB` for the test to use. The tests then read results
 * back over HTTP or JMX: label listings, diffs between labels, older copies of a file, which label
 * serves a given application version, loading the compatibility plugin from a services file,
 * activating and deactivating versions, resource metadata and re-initialising the repository.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.RuntimeMBeanException;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.metadata.ContentMetadata;
import oracle.adfmf.repository.plugin.DefaultVersionCompatibilityPlugin;
import oracle.adfmf.repository.plugin.VersionCompatibilityContext;
import oracle.adfmf.repository.plugin.VersionCompatibilityPlugin;
import oracle.adfmf.repository.util.ResourceUtils;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Publishing new versions, diffs, older files, compatibility and activation.
 */
public class VersionsTest
{
  /**
   * The catalogs request runs before the import, so the provider is in place when the library is
   * imported.
   */
  @Before
  public void start()
    throws Exception
  {
    _store = WebAppServer.newStoreDir();
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
    _app.get("/rest/catalogs?applicationId=demo");
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "1.0")).getPath());
  }

  @After
  public void stop()
    throws Exception
  {
    _app.close();
  }

  @Test
  public void editAndPublish()
    throws Exception
  {
    // The labels come back in listing order: the imported label first, then the published one.
    publishChanges();
    List<String> labels = _app.inApp(() -> {
        List<String> infos = new ArrayList<String>();
        for (VersionLabelInfo info : ContentRepository.get("demo").getVersionLabels())
          infos.add(info.getVersionLabel() + "|" + info.getDescription() + "|" + info.getCustomizationVersion());
        return infos;
      });
    assertEquals(labels.toString(), 2, labels.size());
    // Cutting after the last '|' drops the customization version, e.g. "L1|n/a|7" becomes
    // "L1|n/a|", so the label and description can be compared exactly.
    assertEquals(_labelA + "|n/a|", labels.get(0).substring(0, labels.get(0).lastIndexOf('|') + 1));
    assertEquals(_labelB + "|d|", labels.get(1).substring(0, labels.get(1).lastIndexOf('|') + 1));
    // The parts from the last '|' onward must differ, so each label has its own customization
    // version.
    assertNotEquals(labels.get(0).substring(labels.get(0).lastIndexOf('|')),
                    labels.get(1).substring(labels.get(1).lastIndexOf('|')));
    // The published maf-application.xml is expected to carry label B's customization version as an
    // attribute.
    assertTrue(text("/files?applicationId=demo&path=/adf/META-INF/maf-application.xml")
               .contains("customization-version=\"" + labels.get(1).substring(labels.get(1).lastIndexOf('|') + 1) + "\""));
    assertTrue(text("/files?applicationId=demo&path=/adf/META-INF/connections.xml").contains("changed=\"yes\""));
    // The PNG is served with exactly the three bytes saved in `publishChanges`.
    assertArrayEquals(new byte[] { 1, 2, 3 },
                      _app.get("/files?applicationId=demo&path=/Projects/ViewController/public_html/logo.png").body);

    // A description is escaped for the XML and the JSON it is written into, and sent as UTF-8.
    String description = "Fix \"A\" & <B> in C:\\caf\u00e9";
    _app.inApp(() -> {
        ContentRepository.get("demo").publish(PublishOptions.builder().description(description).build());
        return null;
      });
    // Listing index 2 is the third label: the import, `publishChanges`, then this publish.
    NodeList listings = parse(text("/rest/catalogs?applicationId=demo")).getElementsByTagName("listing");
    assertEquals(description, ((Element) listings.item(2)).getAttribute("description"));
    assertEquals(description, parse(text("/rest/catalog?applicationId=demo")).getDocumentElement().getAttribute("description"));
    // In the JSON, the quotes and the backslash are escaped with a backslash, while &, <, > and
    // the accented letter stay literal.
    assertTrue(text("/rest/catalog?applicationId=demo&dataType=json").contains("\"description\": \"Fix \\\"A\\\" & <B> in C:\\\\caf\u00e9\","));
  }

  @Test
  public void diffs()
    throws Exception
  {
    // Four paths are expected although three were edited: maf-application.xml counts as changed
    // too, since its customization version moves on each publish.
    publishChanges();
    TreeSet<String> changed = _app.inApp(() -> {
        TreeSet<String> paths = new TreeSet<String>();
        for (Reference r : ContentRepository.get("demo").getCatalog(_labelB).getChangedReferences(_labelA))
          paths.add(r.getPath());
        return paths;
      });
    assertEquals(CHANGED, changed);
    // The diff catalog's path attributes must name the same four files.
    assertEquals(CHANGED, WebAppServer.values(text("/rest/catalog?applicationId=demo&diffVersionLabel=" + _labelA), "path=\"([^\"]+)\""));
    // The diff zip holds both catalog files plus the changed files, with their leading slash
    // removed.
    assertEquals(zipPaths(CHANGED), zipEntries("/files?applicationId=demo&diffVersionLabel=" + _labelA));
    // A label diffed against itself has nothing to send, so both endpoints answer 204 with no
    // body.
    assertEquals(204, _app.get("/rest/catalog?applicationId=demo&diffVersionLabel=" + _labelB).status);
    assertEquals(204, _app.get("/files?applicationId=demo&diffVersionLabel=" + _labelB).status);
    // EARLIEST together with application version 1.0 is expected to give the same zip as a diff
    // against label A.
    assertEquals(zipPaths(CHANGED), zipEntries("/files?applicationId=demo&applicationVersion=1.0&diffVersionLabel=EARLIEST"));
    // BOOTSTRAP is expected to yield only the file added through the API.
    assertEquals(zipPaths(new TreeSet<>(Arrays.asList("/Projects/ViewController/public_html/new.amx"))),
                 zipEntries("/files?applicationId=demo&diffVersionLabel=BOOTSTRAP"));
  }

  @Test
  public void olderReferences()
    throws Exception
  {
    publishChanges();
    String path = "/adf/META-INF/connections.xml";
    // Each label's catalog carries its own timestamp for connections.xml, read back with the
    // `timestamp` helper.
    String oldTimestamp = timestamp(text("/rest/catalog?applicationId=demo&versionLabel=" + _labelA), path);
    String newTimestamp = timestamp(text("/rest/catalog?applicationId=demo&versionLabel=" + _labelB), path);
    String file = "/files?applicationId=demo&path=" + path + "&versionLabel=" + _labelB + "&timestamp=";
    // Asking label B for its own timestamp gives the edited file, while A's timestamp gives the
    // earlier content, with a digest header equal to the MD5 of that body.
    assertTrue(_app.get(file + newTimestamp).text().contains("changed=\"yes\""));
    WebAppServer.Response older = _app.get(file + oldTimestamp);
    assertEquals(200, older.status);
    assertTrue(older.text(), !older.text().contains("changed="));
    assertEquals(ImportServeTest.md5(older.body), older.header("digest"));
    // One below A's timestamp finds no copy (404); a timestamp past B's, a timestamp with no path,
    // a non-number and 0 are all rejected as bad requests (400).
    assertEquals(404, _app.get(file + (Long.parseLong(oldTimestamp) - 1)).status);
    assertEquals(400, _app.get(file + (Long.parseLong(newTimestamp) + 100000)).status);
    assertEquals(400, _app.get("/files?applicationId=demo&timestamp=" + newTimestamp).status);
    assertEquals(400, _app.get(file + "abc").status);
    assertEquals(400, _app.get(file + "0").status);
  }

  @Test
  public void compatibility()
    throws Exception
  {
    publishChanges();
    // The boolean and the empty expression are passed as the import's extra arguments;
    // `WebAppServer.jmx` types them as boolean and String.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "2.0")).getPath(), true, "");
    String labelC = labels().last();
    // The major version is compared whole: 10.0 does not serve 1.x.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "10.0")).getPath(), true, "");
    // Version 1.3 is served by label B, the newest 1.x label, and 2.1 by label C. No label serves
    // 3.0, so it gets 426.
    assertTrue(text("/rest/catalog?applicationId=demo&applicationVersion=1.3").contains("versionLabel=\"" + _labelB + "\""));
    assertTrue(text("/rest/catalog?applicationId=demo&applicationVersion=2.1").contains("versionLabel=\"" + labelC + "\""));
    assertEquals(426, _app.get("/rest/catalog?applicationId=demo&applicationVersion=3.0").status);
    assertEquals(426, _app.get("/files?applicationId=demo&applicationVersion=3.0").status);
    // A label that does not serve the requested application version is refused with 400 rather
    // than replaced by another.
    assertEquals(400, _app.get("/files?applicationId=demo&versionLabel=" + _labelA + "&applicationVersion=2.0").status);

    // An expression given at import decides instead of the major version.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "3.0")).getPath(), true, "3\\.0|4\\..*");
    String labelD = labels().last();
    assertTrue(text("/rest/catalog?applicationId=demo&applicationVersion=4.2").contains("versionLabel=\"" + labelD + "\""));
  }

  @Test
  public void aPluginListedAsAServiceReplacesTheDefault()
    throws Exception
  {
    // `servicesFolder` writes a services file naming the given classes, and `withClassLoader`
    // makes that folder visible while the plugin is created.
    VersionCompatibilityPlugin fallback = new DefaultVersionCompatibilityPlugin();
    File one = servicesFolder(AcceptAll.class.getName());
    // One listed class gives an instance of that class; an empty file gives back the very fallback
    // object; two names fail with the message checked below.
    assertTrue(withClassLoader(one, fallback) instanceof AcceptAll);
    assertSame(fallback, withClassLoader(servicesFolder(""), fallback));
    try
    {
      withClassLoader(servicesFolder(AcceptAll.class.getName() + "\n" + DefaultVersionCompatibilityPlugin.class.getName()),
                      fallback);
      fail("two plugins were accepted");
    }
    catch (RuntimeException e)
    {
      assertEquals("More than one version compatibility plugin detected", e.getMessage());
    }
  }

  @Test
  public void activationOverJmx()
    throws Exception
  {
    // The second import has an empty application version, and `getVersions` below lists only 1.0
    // and 2.0.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "2.0")).getPath(), true, "");
    // A label without an application version matches no expression.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "")).getPath(), true, "");
    assertEquals(Arrays.asList("1.0", "2.0"), sorted(WebAppServer.jmx("getVersions", "demo", ".*")));
    // Each operation returns the versions it affected; they are sorted because the order returned
    // is not relied on.
    assertEquals(Arrays.asList("2.0"), sorted(WebAppServer.jmx("deactivateVersions", "demo", "2\\..*")));
    assertEquals(426, _app.get("/rest/catalog?applicationId=demo&applicationVersion=2.0").status);
    assertEquals(426, _app.get("/files?applicationId=demo&applicationVersion=2.0").status);

    // Restarting on the same store shows that the deactivation was kept in the store, not only in
    // memory.
    _app.close();
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
    assertEquals(426, _app.get("/rest/catalog?applicationId=demo&applicationVersion=2.0").status);
    // Activation brings both endpoints back to 200 for 2.0.
    assertEquals(Arrays.asList("2.0"), sorted(WebAppServer.jmx("activateVersions", "demo", "2\\..*")));
    assertEquals(200, _app.get("/rest/catalog?applicationId=demo&applicationVersion=2.0").status);
    assertEquals(200, _app.get("/files?applicationId=demo&applicationVersion=2.0").status);

    // A change that the store cannot write is a failure, not a success.
    File state = new File(_store, "mainline/mobilerepos/deactivatedVersions").listFiles()[0];
    // The state entry is replaced by an empty file at the same path, so the next attempt to write
    // the deactivation must fail. The MBean server reports that as a RuntimeMBeanException, which
    // the empty catch expects.
    ResourceUtils.deleteRecursively(state);
    Files.write(state.toPath(), new byte[0]);
    try
    {
      WebAppServer.jmx("deactivateVersions", "demo", "2\\..*");
      fail("an unwritten deactivation was reported");
    }
    catch (RuntimeMBeanException e)
    {
    }
  }

  @Test
  public void resourceMetadata()
    throws Exception
  {
    final String path = "/Projects/ViewController/public_html/index.amx";
    // OPERATION_MODE is set through the API and then read back from both catalog formats.
    _app.inApp(() -> {
        ContentRepository.get("demo").getMetadata().setResourceMetadata(path, ContentMetadata.Metadata.OPERATION_MODE, "LOCKED");
        return null;
      });
    // [^>]* keeps the match inside one XML element, and [^}]* inside one JSON object, so the
    // operation must belong to that same path.
    assertTrue(text("/rest/catalog?applicationId=demo").matches("(?s).*path=\"" + path + "\"[^>]*operation=\"LOCKED\".*"));
    assertTrue(text("/rest/catalog?applicationId=demo&dataType=json")
               .matches("(?s).*\"path\": \"" + path + "\"[^}]*\"operation\": \"LOCKED\".*"));
  }

  @Test
  public void initializeRepository()
    throws Exception
  {
    // After initializeRepository over JMX, the catalogs listing must be unchanged and label A's
    // files still served.
    publishChanges();
    String catalogs = text("/rest/catalogs?applicationId=demo");
    WebAppServer.jmx("initializeRepository");
    assertEquals(catalogs, text("/rest/catalogs?applicationId=demo"));
    assertEquals(200, _app.get("/files?applicationId=demo&versionLabel=" + _labelA).status);
  }

  /**
   * Answers OK for every pair of labels, so the test can tell it apart from the default plugin by
   * its type alone.
   */
  public static final class AcceptAll
    extends VersionCompatibilityPlugin
  {
    @Override
    public CompatibilityResult isCompatible(VersionCompatibilityContext context, VersionLabelInfo found,
                                            VersionLabelInfo requested)
    {
      return CompatibilityResult.OK;
    }
  }

  /**
   * Edits three resources through the API and publishes them as label B.
   */
  private void publishChanges()
    throws Exception
  {
    // Called before any other label is made, so the only label here is the imported one.
    _labelA = labels().first();
    _app.inApp(() -> {
        ContentRepository cr = ContentRepository.get("demo");
        Resource connections = cr.getResource("/adf/META-INF/connections.xml");
        connections.getDocument().getDocumentElement().setAttribute("changed", "yes");
        connections.saveDocument();

        // The path is not in the imported application, so it is created and must report itself as
        // new.
        Resource added = cr.getOrCreateResource("/Projects/ViewController/public_html/new.amx");
        assertTrue(added.isNew());
        // The new document gets an amx:view root element before it is saved.
        added.getDocument().appendChild(added.getDocument().createElementNS("http://xmlns.oracle.com/adf/mf/amx", "amx:view"));
        added.saveDocument();

        // The image is overwritten with three bytes, which `editAndPublish` reads back.
        cr.getResource("/Projects/ViewController/public_html/logo.png").save(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        cr.publish(PublishOptions.builder().description("d").build());
        return null;
      });
    // Exactly two labels exist after the publish, so removing A leaves B.
    TreeSet<String> labels = labels();
    labels.remove(_labelA);
    _labelB = labels.first();
  }

  /**
   * Labels are ordered by the number at the end of their names; two labels with the same number
   * compare equal, and the set keeps only one of them.
   */
  private TreeSet<String> labels()
    throws Exception
  {
    // Label names end with their creation time, so the last one sorts... by that time.
    TreeSet<String> labels = new TreeSet<String>((a, b) -> Long.compare(_time(a), _time(b)));
    Matcher m = Pattern.compile("versionLabel=\"([^\"]+)\"").matcher(text("/rest/catalogs?applicationId=demo"));
    while (m.find())
      labels.add(m.group(1));
    return labels;
  }

  private static long _time(String label)
  {
    // The lazy prefix leaves the whole trailing digit run to the group, e.g. "label42" gives 42. A
    // label with no trailing digits is left unchanged and makes parseLong throw.
    return Long.parseLong(label.replaceAll(".*?(\\d+)$", "$1"));
  }

  private String text(String path)
    throws Exception
  {
    // The body is decoded as UTF-8 whatever the status.
    return _app.get(path).text();
  }

  private static Document parse(String xml)
    throws Exception
  {
    // A default factory is used, so the parse is not namespace-aware.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private static String timestamp(String catalog, String path)
  {
    // The timestamp attribute must come right after the path attribute, with one space between
    // them. The path is quoted so its dots match only dots, and the test fails, showing the whole
    // catalog, when the pair is absent.
    Matcher m = Pattern.compile("path=\"" + Pattern.quote(path) + "\" timestamp=\"(\\d+)\"").matcher(catalog);
    assertTrue(catalog, m.find());
    return m.group(1);
  }

  private static TreeSet<String> zipPaths(TreeSet<String> paths)
  {
    // Zip entry names have no leading slash, e.g. "/adf/META-INF/connections.xml" becomes
    // "adf/META-INF/connections.xml", and both catalog files are always expected alongside.
    TreeSet<String> entries = new TreeSet<String>(Arrays.asList("META-INF/catalog.xml", "META-INF/catalog.json"));
    for (String p : paths)
      entries.add(p.substring(1));
    return entries;
  }

  private TreeSet<String> zipEntries(String path)
    throws Exception
  {
    WebAppServer.Response zip = _app.get(path);
    // The status is asserted first, so a 204 with an empty body fails here instead of yielding an
    // empty set.
    assertEquals(zip.toString(), 200, zip.status);
    TreeSet<String> entries = new TreeSet<String>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body)))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
        entries.add(e.getName());
    }
    return entries;
  }

  @SuppressWarnings("unchecked")
  private static List<String> sorted(Object list)
  {
    // `jmx` returns a plain Object; the list is copied before sorting, so the returned list is
    // left as it was.
    List<String> copy = new ArrayList<String>((List<String>) list);
    Collections.sort(copy);
    return copy;
  }

  private static File servicesFolder(String lines)
    throws Exception
  {
    // A fresh temporary folder each time, so services files from earlier calls never add to it.
    File folder = Files.createTempDirectory("services").toFile();
    File services = new File(folder, "META-INF/services/" + VersionCompatibilityPlugin.class.getName());
    services.getParentFile().mkdirs();
    // The lines are written exactly as given; an empty string makes an empty services file.
    Files.write(services.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    return folder;
  }

  private static VersionCompatibilityPlugin withClassLoader(File folder, VersionCompatibilityPlugin fallback)
    throws Exception
  {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    // The previous loader is the parent, so the plugin classes still resolve; the finally block
    // restores it even when creation throws.
    thread.setContextClassLoader(new URLClassLoader(new URL[] { folder.toURI().toURL() }, previous));
    try
    {
      return RepositoryInternalUtils.createVersionCompatibilityPlugin(fallback);
    }
    finally
    {
      thread.setContextClassLoader(previous);
    }
  }


  /**
   * The three files edited by `publishChanges` plus maf-application.xml, whose customization
   * version changes on publish.
   */
  private static final TreeSet<String> CHANGED =
    new TreeSet<String>(Arrays.asList("/Projects/ViewController/public_html/logo.png",
                                      "/Projects/ViewController/public_html/new.amx", "/adf/META-INF/connections.xml",
                                      "/adf/META-INF/maf-application.xml"));

  /**
   * Kept so `activationOverJmx` can restart the app on the same store.
   */
  private File _store;
  private WebAppServer _app;
  /**
   * Both labels are set by `publishChanges` and are null in tests that skip it.
   */
  private String _labelA;
  private String _labelB;
}
