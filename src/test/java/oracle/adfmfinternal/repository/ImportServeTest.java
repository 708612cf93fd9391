/*
 * Covers importing an application archive over JMX and through the Java API, and reading it back
 * through the REST catalog listing, the catalog, the files endpoint and a restarted server on the
 * same store. Each test gets a new store directory and server from start, and stop closes whatever
 * server _app holds at the end, so restartServesTheSameContent may swap in a second one. Helpers
 * import the demo archive, collect version labels, gather the messages along a cause chain and
 * compute hex MD5 digests to compare with served checksums.
 */
package oracle.adfmfinternal.repository;

import static oracle.adfmfinternal.repository.StartTest.assertStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Importing an application archive and serving its catalogs and files.
 */
public class ImportServeTest
{
  @Before
  public void start()
    throws Exception
  {
    // The store folder is kept so that a test can start a second server on the same content.
    _store = WebAppServer.newStoreDir();
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
  }

  @After
  public void stop()
    throws Exception
  {
    _app.close();
  }

  @Test
  public void importLibraryOverJmx()
    throws Exception
  {
    String archive = Archives.file(Archives.application("demo", "1.0")).getPath();
    // No request has created the provider yet.
    assertTrue(importFailure(archive, true).contains("Content repository has not been registered."));

    // A request for an application that does not exist is enough to register the repository;
    // afterwards the only application is the imported one.
    _app.get("/rest/catalogs?applicationId=nothing");
    assertEquals(Boolean.TRUE, WebAppServer.jmx("importLibrary", archive));
    assertEquals(Collections.singletonList("demo"), _app.inApp(() -> new java.util.ArrayList<>(ContentRepository.getApplications())));
    assertEquals(1, labels("demo").size());

    // With merge true, importing the same archive again adds a second version label instead of
    // failing, while merge false for an existing id fails.
    assertEquals(Boolean.TRUE, WebAppServer.jmx("importLibrary", archive, true, "1\\..*"));
    assertEquals(2, labels("demo").size());
    // After two imports no descriptor below the archive's path is left open.
    assertEquals(Collections.emptyList(), Archives.openFiles(archive));
    assertTrue(importFailure(archive, false).contains("Application already exists: demo"));

    // An archive without the manifest fails even with merge; the expected messages are matched
    // word for word.
    Map<String, byte[]> noManifest = Archives.application("demo", "1.0");
    noManifest.remove("adf/META-INF/maf-application.xml");
    assertTrue(importFailure(Archives.file(noManifest).getPath(), true)
               .contains("The maf-application.xml could not be located in the archive."));
    // A manifest whose root has no id attribute fails in the same way.
    Map<String, byte[]> noId = Archives.application("demo", "1.0");
    noId.put("adf/META-INF/maf-application.xml", Archives.xml("<application version=\"1.0\"/>"));
    assertTrue(importFailure(Archives.file(noId).getPath(), true)
               .contains("Could not located the application ID from the archive."));
  }

  @Test
  public void importThroughTheJavaApi()
    throws Exception
  {
    final byte[] zip = Archives.zip(Archives.application("api", "1.0"));
    // The request registers the repository before create runs.
    _app.get("/rest/catalogs?applicationId=api");
    // create reads the archive from a ZipInputStream over the bytes and makes one version label.
    _app.inApp(() -> ContentRepository.create("api", ImportOptions.builder()
                                              .source(new ZipInputStream(new ByteArrayInputStream(zip))).build()));
    assertEquals(1, labels("api").size());

    // A jar: URI naming an archive inside another one.
    File outer = Archives.file(Collections.singletonMap("api.maa", zip));
    // The part after "!/" names the entry api.maa inside the outer zip; importing it adds a second
    // label to the existing application and no new application.
    final URI uri = new URI("jar:" + outer.toURI() + "!/api.maa");
    _app.inApp(() -> {
        ContentRepository.get("api").importResources(ImportOptions.builder().source(uri).build());
        return null;
      });
    assertEquals(2, labels("api").size());
    assertEquals(Collections.singletonList("api"), _app.inApp(() -> new java.util.ArrayList<>(ContentRepository.getApplications())));
  }

  @Test
  public void catalogListing()
    throws Exception
  {
    importDemo();
    WebAppServer.Response xml = _app.get("/rest/catalogs?applicationId=demo");
    assertEquals(200, xml.status);
    // The XML listing must give these attributes in exactly this order, with description "n/a" and
    // numeric timestamp and customizationVersion; find allows other listings around it.
    assertTrue(xml.text(), Pattern.compile("<listing versionLabel=\"[^\"]+\" timestamp=\"\\d+\" description=\"n/a\" " +
                                           "applicationVersion=\"1.0\" customizationVersion=\"\\d+\"").matcher(xml.text()).find());

    WebAppServer.Response json = _app.get("/rest/catalogs?applicationId=demo&dataType=json");
    assertTrue(json.text(), json.text().contains("\"description\": \"n/a\", \"applicationVersion\": \"1.0\""));
    // The JSON listing must hold the same version labels as the XML one.
    assertEquals(labels("demo"), WebAppServer.values(json.text(), "\"versionLabel\": \"([^\"]+)\""));
  }

  @Test
  public void catalog()
    throws Exception
  {
    importDemo();
    WebAppServer.Response catalog = _app.get("/rest/catalog?applicationId=demo");
    assertEquals(200, catalog.status);
    // Catalog paths are the archive entry names with a leading "/"; the catalog files that the zip
    // from /files carries are not listed.
    assertEquals(new TreeSet<>(java.util.Arrays.asList("/adf/META-INF/maf-application.xml", "/adf/META-INF/connections.xml",
                                                       "/Projects/ViewController/public_html/index.amx",
                                                       "/Projects/ViewController/public_html/logo.png")),
                 WebAppServer.values(catalog.text(), "path=\"([^\"]+)\""));
    // The binary file's checksum attribute is the hex MD5 of its bytes, computed here the same
    // way.
    assertTrue(catalog.text().contains("path=\"/Projects/ViewController/public_html/logo.png\" timestamp=\"") &&
               catalog.text().contains("checksum=\"" + md5(Archives.PNG) + "\""));

    String label = labels("demo").iterator().next();
    assertTrue(_app.get("/rest/catalog?applicationId=demo&versionLabel=" + label).text().contains("versionLabel=\"" + label + "\""));
    // An unknown label gets 400 with its message; for an application imported as 1.0, version 1.5
    // is still served while 2.0 gets 426.
    assertStatus(_app.get("/rest/catalog?applicationId=demo&versionLabel=nope"), 400, "does not have version label: nope");
    assertEquals(200, _app.get("/rest/catalog?applicationId=demo&applicationVersion=1.5").status);
    assertEquals(426, _app.get("/rest/catalog?applicationId=demo&applicationVersion=2.0").status);

    // exclude takes comma-separated patterns matched against paths; .*png and .*amx drop two files
    // and leave the two XML files.
    String excluded = _app.get("/rest/catalog?applicationId=demo&dataType=json&exclude=.*png,.*amx").text();
    assertEquals(new TreeSet<>(java.util.Arrays.asList("/adf/META-INF/maf-application.xml", "/adf/META-INF/connections.xml")),
                 WebAppServer.values(excluded, "\"path\": \"([^\"]+)\""));
    // An application id absent from the store gets 404.
    assertStatus(_app.get("/rest/catalog?applicationId=never"), 404, "Application never is not in the repository.");
  }

  @Test
  public void files()
    throws Exception
  {
    importDemo();
    WebAppServer.Response zip = _app.get("/files?applicationId=demo");
    assertEquals(200, zip.status);
    // The digest header is the hex MD5 of the zip body, and the other headers name the
    // application, its label and both versions.
    assertEquals(md5(zip.body), zip.header("digest"));
    assertEquals("demo", zip.header("applicationId"));
    assertEquals(labels("demo").iterator().next(), zip.header("versionLabel"));
    assertEquals("1.0", zip.header("applicationVersion"));
    assertTrue(zip.header("customizationVersion").matches("\\d+"));
    TreeSet<String> entries = new TreeSet<String>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body)))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
        entries.add(e.getName());
    }
    // The zip holds the archive's entries, without a leading "/", plus META-INF/catalog.xml and
    // META-INF/catalog.json.
    assertEquals(new TreeSet<>(java.util.Arrays.asList("META-INF/catalog.xml", "META-INF/catalog.json",
                                                       "adf/META-INF/maf-application.xml", "adf/META-INF/connections.xml",
                                                       "Projects/ViewController/public_html/index.amx",
                                                       "Projects/ViewController/public_html/logo.png")), entries);

    // With a path the endpoint serves that one file, with its own digest header; XML files go out
    // as text/xml.
    WebAppServer.Response connections = _app.get("/files?applicationId=demo&path=/adf/META-INF/connections.xml");
    assertEquals(200, connections.status);
    assertEquals(md5(connections.body), connections.header("digest"));
    assertEquals("text/xml", connections.header("Content-Type"));
    assertTrue(connections.text().contains("<References xmlns=\"http://xmlns.oracle.com/adf/jndi\"/>"));

    assertArrayEquals(Archives.PNG, _app.get("/files?applicationId=demo&path=/Projects/ViewController/public_html/logo.png").body);
    // A path that is not in the catalog gets 404.
    assertEquals(404, _app.get("/files?applicationId=demo&path=/nope.xml").status);
  }

  @Test
  public void restartServesTheSameContent()
    throws Exception
  {
    importDemo();
    String catalogs = _app.get("/rest/catalogs?applicationId=demo").text();
    String catalog = _app.get("/rest/catalog?applicationId=demo").text();
    byte[] png = _app.get("/files?applicationId=demo&path=/Projects/ViewController/public_html/logo.png").body;
    _app.close();

    // The new server reads the same store, and stop will close this one; listings, catalog and
    // file bytes must match exactly, labels and timestamps included.
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
    assertEquals(catalogs, _app.get("/rest/catalogs?applicationId=demo").text());
    assertEquals(catalog, _app.get("/rest/catalog?applicationId=demo").text());
    assertArrayEquals(png, _app.get("/files?applicationId=demo&path=/Projects/ViewController/public_html/logo.png").body);
  }

  private void importDemo()
    throws Exception
  {
    // The request registers the repository so that importLibrary succeeds.
    _app.get("/rest/catalogs?applicationId=demo");
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", "1.0")).getPath());
  }

  private TreeSet<String> labels(String appId)
    throws Exception
  {
    return WebAppServer.values(_app.get("/rest/catalogs?applicationId=" + appId).text(), "versionLabel=\"([^\"]+)\"");
  }


  /**
   * Returns the message of the exception and of each cause, one per line, so a test can find the
   * repository's text under the JMX layers. fail throws an AssertionError, which the catch of
   * Exception does not take, so a successful import fails the test.
   */
  private static String importFailure(String archive, boolean merge)
    throws Exception
  {
    try
    {
      WebAppServer.jmx("importLibrary", archive, merge, "");
      fail("the import did not fail");
    }
    catch (Exception e)
    {
      StringBuilder messages = new StringBuilder();
      for (Throwable t = e; t != null; t = t.getCause())
        messages.append(t.getMessage()).append('\n');
      return messages.toString();
    }
    return null;
  }

  static String md5(byte[] bytes)
    throws Exception
  {
    // Each byte prints as two lowercase hex digits, negative bytes too: (byte) 0xff gives "ff" and
    // 0x0a gives "0a", so an MD5 digest is 32 characters long.
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
      hex.append(String.format("%02x", b));
    return hex.toString();
  }


  private File _store;
  private WebAppServer _app;
}
