/*
 * Checks sandboxes: each is a folder under sandboxes/<name> that mirrors the mainline source
 * layout and overlays or adds documents. Setup imports demo 1.0 and records the path of its single
 * source folder. Tests write overlay files straight into the store, then read them back through
 * the sandbox listing, the REST catalog and the /files endpoints, or through the repository API
 * inside _app.inApp. Requests that name no sandbox must keep seeing mainline, and publishing
 * inside a sandbox must not create a version label.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.event.CatalogEvent;
import oracle.adfmf.repository.event.ContentRepositoryEventListener;
import oracle.adfmf.repository.event.RepositoryEvent;
import oracle.adfmf.repository.mds.MdsSandboxService;
import oracle.adfmf.repository.plugin.service.SandboxService;
import oracle.adfmf.repository.util.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sandboxes: folders of overlay documents in the store, laid out like mainline.
 */
public class SandboxTest
{
  @Before
  public void start()
    throws Exception
  {
    _store = WebAppServer.newStoreDir();
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
    importDemo();
  }

  @After
  public void stop()
    throws Exception
  {
    _app.close();
  }

  @Test
  public void listSandboxes()
    throws Exception
  {
    // Writing a file under a new sandboxes/<name> folder is enough for that sandbox to be listed.
    overlay("sb1", "adf/META-INF/connections.xml", CHANGED_CONNECTIONS);
    overlay("sb2", "adf/META-INF/connections.xml", CHANGED_CONNECTIONS);
    // Both the XML listing and the JSON listing (dataType=json) name the two sandboxes; a sandbox
    // name after /rest/sandboxes gives 400.
    assertEquals(new TreeSet<>(List.of("sb1", "sb2")), WebAppServer.values(text("/rest/sandboxes"), "<sandbox>([^<]+)</sandbox>"));
    assertEquals(new TreeSet<>(List.of("sb1", "sb2")), WebAppServer.values(text("/rest/sandboxes?dataType=json"), "\"(sb\\d)\""));
    assertEquals(400, _app.get("/rest/sandboxes/x").status);
  }

  @Test
  public void sandboxCatalog()
    throws Exception
  {
    createSandbox("sb1");
    // The sandbox catalog carries the sandbox name as both versionLabel and sandbox, and lists the
    // mainline paths plus the added file.
    String catalog = text("/rest/catalog/sb1?applicationId=demo");
    assertTrue(catalog, catalog.contains("versionLabel=\"sb1\"") && catalog.contains("sandbox=\"sb1\""));
    assertEquals(new TreeSet<>(List.of("/adf/META-INF/maf-application.xml", "/adf/META-INF/connections.xml",
                                       "/Projects/ViewController/public_html/index.amx",
                                       "/Projects/ViewController/public_html/logo.png", ADDED)),
                 WebAppServer.values(catalog, "path=\"([^\"]+)\""));
    // The catalog checksum for connections.xml must equal the MD5 of the bytes /files serves for
    // the sandbox.
    String served = ImportServeTest.md5(_app.get("/files/sb1?applicationId=demo&path=/adf/META-INF/connections.xml").body);
    assertTrue(catalog, catalog.contains("path=\"/adf/META-INF/connections.xml\" timestamp=\"") &&
                        catalog.contains("checksum=\"" + served + "\""));

    // The catalogs for sb1 list two labels, one of them sb1 itself.
    TreeSet<String> labels = WebAppServer.values(text("/rest/catalogs/sb1?applicationId=demo"), "versionLabel=\"([^\"]+)\"");
    assertEquals(2, labels.size());
    assertTrue(labels.contains("sb1"));
    // An unknown sandbox name is answered with 400 and a message naming it.
    StartTest.assertStatus(_app.get("/rest/catalog/nosuch?applicationId=demo"), 400,
                           "Could not load session with sandbox: nosuch");
  }

  @Test
  public void sandboxFiles()
    throws Exception
  {
    createSandbox("sb1");
    // The sandbox zip is built in the servlet temp dir, so the file count there is taken before
    // the request.
    File temp = (File) _app.getServletContext().getAttribute("javax.servlet.context.tempdir");
    int tempFiles = countFiles(temp);

    WebAppServer.Response zip = _app.get("/files/sb1?applicationId=demo");
    assertEquals(200, zip.status);
    assertEquals("sb1", zip.header("sandbox"));
    // Zip entry names carry no leading slash, hence ADDED.substring(1).
    Map<String, byte[]> entries = unzip(zip.body);
    assertTrue(new String(entries.get("adf/META-INF/connections.xml"), StandardCharsets.UTF_8).contains("sandboxed=\"yes\""));
    assertTrue(new String(entries.get(ADDED.substring(1)), StandardCharsets.UTF_8).contains("id=\"added\""));
    // The servlet deletes them after the response is written.
    for (int i = 0; i < 50 && countFiles(temp) != tempFiles; i++)
      Thread.sleep(100);
    // The loop above polls up to 50 × 100 ms, five seconds in all, before the count must be back
    // where it started.
    assertEquals(tempFiles, countFiles(temp));

    WebAppServer.Response file = _app.get("/files/sb1?applicationId=demo&path=/adf/META-INF/connections.xml");
    assertTrue(file.text().contains("sandboxed=\"yes\""));
    // The digest header is the MD5 of the served body.
    assertEquals(ImportServeTest.md5(file.body), file.header("digest"));

    // The next request without a sandbox is served from mainline again.
    assertFalse(text("/files?applicationId=demo&path=/adf/META-INF/connections.xml").contains("sandboxed"));
    // The added file exists only in sb1, so mainline answers 404 and its catalog omits it.
    assertEquals(404, _app.get("/files?applicationId=demo&path=" + ADDED).status);
    assertFalse(text("/rest/catalog?applicationId=demo").contains(ADDED));

    // A timestamp on a sandbox file request, or a diff against the sandbox's own label, is
    // rejected with 400.
    assertEquals(400, _app.get("/files/sb1?applicationId=demo&path=" + ADDED + "&timestamp=5").status);
    assertEquals(400, _app.get("/files/sb1?applicationId=demo&diffVersionLabel=sb1").status);

    // Against the published label, the unchanged files are dropped by their digest.
    String label = WebAppServer.values(text("/rest/catalogs?applicationId=demo"), "versionLabel=\"([^\"]+)\"").first();
    Map<String, byte[]> diff = unzip(_app.get("/files/sb1?applicationId=demo&diffVersionLabel=" + label).body);
    // The overlaid connections.xml and the added file differ from that label and are kept, while
    // index.amx and logo.png match it and are left out.
    assertTrue(diff.keySet().toString(), diff.containsKey(ADDED.substring(1)) && diff.containsKey("adf/META-INF/connections.xml"));
    assertFalse(diff.keySet().toString(), diff.containsKey("Projects/ViewController/public_html/index.amx") ||
                                          diff.containsKey("Projects/ViewController/public_html/logo.png"));

  }

  @Test
  public void aListedSandboxServiceReplacesTheDefault()
    throws Exception
  {
    // Restarts the server on the same store with an extra classpath folder whose service file
    // names OnlyTeamSandboxes, so that subclass is loaded as the MdsSandboxService.
    _app.close();
    File classpath = Files.createTempDirectory("classpath").toFile();
    File services = new File(classpath, "META-INF/services/" + MdsSandboxService.class.getName());
    services.getParentFile().mkdirs();
    Files.write(services.toPath(), OnlyTeamSandboxes.class.getName().getBytes(StandardCharsets.UTF_8));
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap(), classpath);

    // Under the team% filter only team1 is listed and served; sb1 is answered with 400 although
    // its folder exists.
    createSandbox("team1");
    createSandbox("sb1");
    assertEquals(new TreeSet<>(List.of("team1")), WebAppServer.values(text("/rest/sandboxes"), "<sandbox>([^<]+)</sandbox>"));
    assertEquals(200, _app.get("/rest/catalog/team1?applicationId=demo").status);
    assertEquals(400, _app.get("/rest/catalog/sb1?applicationId=demo").status);
  }

  @Test
  public void aRemovedSandboxIsDropped()
    throws Exception
  {
    createSandbox("sb1");
    createSandbox("sb2");
    // Serving sb1 opens a repository for it in the provider's active map.
    assertEquals(200, _app.get("/files/sb1?applicationId=demo").status);
    assertTrue(sandboxRepositories().contains("sb1"));

    ResourceUtils.deleteRecursively(new File(_store, "sandboxes/sb1"));
    // A sandbox request makes the store look for changes.
    assertEquals(200, _app.get("/files/sb2?applicationId=demo").status);
    // sb1 has left both the active repositories and the listing, while sb2 remains.
    assertFalse(sandboxRepositories().contains("sb1"));
    assertEquals(new TreeSet<>(List.of("sb2")), WebAppServer.values(text("/rest/sandboxes"), "<sandbox>([^<]+)</sandbox>"));
  }

  @Test
  public void publishInASandboxCreatesNoLabel()
    throws Exception
  {
    createSandbox("sb1");
    // The listener records each event as text, with the label for catalog events, so the test can
    // count them after the context ends.
    final List<Object> events = new ArrayList<Object>();
    ContentRepositoryEventListener listener = new ContentRepositoryEventListener()
    {
      public void handleCatalogChange(CatalogEvent event)
      {
        events.add(event.getEventType() + " " + event.getVersionLabel());
      }

      public void handleRepositoriesChanged(RepositoryEvent event)
      {
        events.add(event.getEventType());
      }
    };
    String labels = text("/rest/catalogs?applicationId=demo");
    _app.inApp(() -> {
        ContentRepository.attachListener(listener);
        // Entering sb1 on this thread makes the following edit and publish go to the sandbox.
        ContentRepositoryAccess.getContentRepositoryProvider().getService(SandboxService.class).enterSandbox("sb1");
        ContentRepository cr = ContentRepository.get("demo");
        Resource index = cr.getResource("/Projects/ViewController/public_html/index.amx");
        index.getDocument().getDocumentElement().setAttribute("edited", "yes");
        index.saveDocument();
        cr.publish(PublishOptions.builder().description("in sandbox").build());
        ContentRepository.detachListener(listener);
        return null;
      });
    // Exactly one COMMITTED catalog event arrives and the mainline catalogs list is unchanged, so
    // no label was created. The edit lands in the sandbox folder, and mainline still serves the
    // unedited index.amx.
    assertEquals(1, events.size());
    assertTrue(events.toString(), events.get(0).toString().startsWith("COMMITTED "));
    assertEquals(labels, text("/rest/catalogs?applicationId=demo"));
    assertTrue(new String(Files.readAllBytes(new File(_store, "sandboxes/sb1/" + _source +
                                                      "/Projects/ViewController/public_html/index.amx").toPath()),
                          StandardCharsets.UTF_8).contains("edited=\"yes\""));
    assertFalse(text("/files?applicationId=demo&path=/Projects/ViewController/public_html/index.amx").contains("edited"));
  }

  /**
   * Lists only the sandboxes whose name starts with "team".
   */
  public static final class OnlyTeamSandboxes
    extends MdsSandboxService
  {
    @Override
    protected String getSandboxFilterString(ADFContext adfContext)
    {
      return "team%";
    }
  }

  /**
   * Requests the catalog list, imports demo 1.0 through JMX, and keeps the path of the first entry
   * in the mainline source folder relative to a store root, e.g. mobilerepos/source/<folder>, for
   * building overlay paths.
   */
  private void importDemo()
    throws Exception
  {
    _app.get("/rest/catalogs?applicationId=demo");
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "1.0")).getPath());
    File[] sources = new File(_store, "mainline/mobilerepos/source").listFiles();
    _source = "mobilerepos/source/" + sources[0].getName();
  }

  /**
   * A sandbox holding a changed connections.xml and one added file.
   */
  private void createSandbox(String name)
    throws Exception
  {
    overlay(name, "adf/META-INF/connections.xml", CHANGED_CONNECTIONS);
    overlay(name, ADDED.substring(1), ADDED_AMX);
  }

  /**
   * Writes contents at sandboxes/<sandbox>/<source>/<path>, creating parent folders, so the
   * sandbox mirrors the mainline layout.
   */
  private void overlay(String sandbox, String path, byte[] contents)
    throws Exception
  {
    File file = new File(_store, "sandboxes/" + sandbox + "/" + _source + "/" + path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), contents);
  }

  /**
   * Reads the provider's private _activeRepositories map by reflection and returns its keys
   * sorted.
   */
  @SuppressWarnings("unchecked")
  private TreeSet<String> sandboxRepositories()
    throws Exception
  {
    Object provider = _app.inApp(ContentRepositoryAccess::getContentRepositoryProvider);
    Field field = provider.getClass().getDeclaredField("_activeRepositories");
    field.setAccessible(true);
    return new TreeSet<String>(((Map<String, ?>) field.get(provider)).keySet());
  }

  private String text(String path)
    throws Exception
  {
    return _app.get(path).text();
  }

  /**
   * Reads every entry into a map by name; with a repeated name the last entry wins.
   */
  private static Map<String, byte[]> unzip(byte[] zip)
    throws Exception
  {
    Map<String, byte[]> entries = new java.util.HashMap<String, byte[]>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
        entries.put(e.getName(), in.readAllBytes());
    }
    return entries;
  }

  /**
   * Counts regular files recursively; a missing or unreadable directory counts as 0.
   */
  private static int countFiles(File dir)
  {
    int count = 0;
    File[] children = dir.listFiles();
    for (File child : children == null ? new File[0] : children)
      count += child.isDirectory() ? countFiles(child) : 1;
    return count;
  }

  /**
   * The sandboxed="yes" attribute marks the overlay, so a test can tell which copy was served.
   */
  private static final byte[] CHANGED_CONNECTIONS =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><References xmlns=\"http://xmlns.oracle.com/adf/jndi\" sandboxed=\"yes\"/>"
    .getBytes(StandardCharsets.UTF_8);
  /**
   * The id="added" attribute marks the page that exists only in a sandbox.
   */
  private static final byte[] ADDED_AMX =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><amx:view xmlns:amx=\"http://xmlns.oracle.com/adf/mf/amx\" id=\"added\"/>"
    .getBytes(StandardCharsets.UTF_8);
  /**
   * Repository path with a leading slash; substring(1) drops it for store paths and zip entry
   * names.
   */
  private static final String ADDED = "/Projects/ViewController/public_html/added.amx";

  /**
   * Store root, needed to write overlays and delete sandbox folders directly.
   */
  private File _store;
  /**
   * Source folder path relative to the mainline or a sandbox root, set by importDemo.
   */
  private String _source;
  private WebAppServer _app;
}
