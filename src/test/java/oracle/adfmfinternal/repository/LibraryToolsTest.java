/*
 * Exercises the repository's XML resource helpers and library import paths against a web
 * application started fresh for each test in its own store directory. Most tests first import a
 * "demo" 1.0 archive through the JMX importLibrary operation, then run repository calls inside
 * _app.inApp so that each lambda gets its own application context. Splitting work across separate
 * inApp calls checks that changes were saved and can be read back, not just held in memory. Other
 * checks read what was stored through the /files endpoint, and a local HTTP server answers the
 * describe requests that bean definitions are fetched from.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.faces.context.FacesContext;

import com.sun.net.httpserver.HttpServer;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.util.ConnectionsResource;
import oracle.adfmf.repository.util.DataControlsResource;
import oracle.adfmf.repository.util.JbdImportUtil;
import oracle.adfmf.repository.util.LibraryImportUtils;
import oracle.adfmf.repository.util.WsmAssemblyResource;

import org.apache.myfaces.context.servlet.FacesContextImpl;
import org.apache.myfaces.trinidad.model.UploadedFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML resource editors, bean definition import, connections with expressions and uploads.
 */
public class LibraryToolsTest
{
  @Before
  public void start()
    throws Exception
  {
    // Each test gets its own store directory, so files written by one test never reach another.
    _store = WebAppServer.newStoreDir();
    _app = WebAppServer.start(_store, Collections.<String, String>emptyMap());
    _app.get("/rest/catalogs?applicationId=demo");
  }

  @After
  public void stop()
    throws Exception
  {
    // Runs after every test, including failed ones, so the server and its port are always
    // released.
    _app.close();
  }

  @Test
  public void connectionsResource()
    throws Exception
  {
    // Imports demo without its connections.xml, so the test sees only the references it adds
    // itself.
    importWithout("adf/META-INF/connections.xml");
    // The first context adds conn1 and ends; the next context reads it back from the repository.
    _app.inApp(() -> {
        ConnectionsResource.create(ContentRepository.get("demo"), ConnectionsResource.DEFAULT_CONNECTIONS_FILE)
                           .addConnectionReference("conn1", "http://host/rest/describe");
        return null;
      });
    _app.inApp(() -> {
        ConnectionsResource connections =
          ConnectionsResource.create(ContentRepository.get("demo"), ConnectionsResource.DEFAULT_CONNECTIONS_FILE);
        assertEquals("http://host/rest/describe", connections.getDescribeUrlValue("conn1"));
        // An unknown connection name yields null instead of an exception.
        assertNull(connections.getDescribeUrlValue("nope"));

        // The reference gets the default class name, the default factory class and a urlconnection
        // element nested under RefAddresses, XmlRefAddr and Contents that holds the describe URL.
        Element reference = connections.getReference("conn1");
        assertEquals(ConnectionsResource.DEFAULT_CONNECTIONS_CLASS_NAME, reference.getAttribute("className"));
        assertEquals(ConnectionsResource.DEFAULT_CONNECTIONS_FACTORY_CLASS,
                     child(reference, "Factory").getAttribute("className"));
        Element url = child(child(child(child(reference, "RefAddresses"), "XmlRefAddr"), "Contents"), "urlconnection");
        assertEquals("http://host/rest/describe", url.getAttribute("url"));

        // Adding conn1 again with a different URL; the result is checked in the next context.
        connections.addConnectionReference("conn1", "http://other/rest/describe");
        return null;
      });
    _app.inApp(() -> {
        ConnectionsResource connections =
          ConnectionsResource.create(ContentRepository.get("demo"), ConnectionsResource.DEFAULT_CONNECTIONS_FILE);
        assertEquals("http://other/rest/describe", connections.getDescribeUrlValue("conn1"));
        // Re-adding an existing name replaces its URL in place: the file still holds one
        // Reference, not two.
        assertEquals(1, connections.getDocument().getDocumentElement().getElementsByTagNameNS("*", "Reference").getLength());
        return null;
      });
  }

  @Test
  public void dataControlsAndPolicySets()
    throws Exception
  {
    importWithout("adf/META-INF/connections.xml");
    _app.inApp(() -> {
        DataControlsResource controls =
          DataControlsResource.create(ContentRepository.get("demo"), DataControlsResource.DEFAULT_DATA_CONTROLS_FILE,
                                      ConnectionsResource.DEFAULT_CONNECTIONS_FILE,
                                      WsmAssemblyResource.DEFAULT_WSM_ASSEMBLY_FILE);
        // Each REST data control also registers its connection in connections.xml and a policy set
        // for its URL in the WSM assembly file, which the next context verifies.
        controls.addRestDataControl("Emp", "conn1", "http://host/emp");
        controls.addRestDataControl("Dept", "conn2", "http://host/dept");
        return null;
      });
    _app.inApp(() -> {
        ContentRepository cr = ContentRepository.get("demo");
        DataControlsResource controls =
          DataControlsResource.create(cr, DataControlsResource.DEFAULT_DATA_CONTROLS_FILE,
                                      ConnectionsResource.DEFAULT_CONNECTIONS_FILE,
                                      WsmAssemblyResource.DEFAULT_WSM_ASSEMBLY_FILE);
        assertEquals("conn1", controls.getConnectionName("Emp"));
        assertEquals("conn2", controls.getConnectionName("Dept"));
        Element emp = controls.getRestDataControl("Emp");
        // Definition and BeanClass are both derived from the control name with a "mobile." prefix,
        // so Emp gives mobile.Emp.
        assertEquals(DataControlsResource.DEFAULT_DATA_CONTROLS_FACTORY_CLASS, emp.getAttribute("FactoryClass"));
        assertEquals("mobile.Emp", emp.getAttribute("Definition"));
        assertEquals("mobile.Emp", emp.getAttribute("BeanClass"));
        assertEquals("http://host/dept", controls.getConnectionsResource().getDescribeUrlValue("conn2"));

        WsmAssemblyResource wsm = controls.getWsmAssemblyResource();
        // The policy set attaches by PATH('<url>'), and its policy reference has status enabled.
        assertEquals("PATH('http://host/emp')", wsm.getPolicySet("http://host/emp").getAttribute("attachTo"));
        assertEquals("enabled", wsm.getAttributeValue("http://host/emp", WsmAssemblyResource.ELEM_POLICY_REFERENCE,
                                                      WsmAssemblyResource.ATTR_STATUS));
        // Two sets exist already, one per control; adding a set for the Emp URL again leaves the
        // count at 2, so the call does not duplicate.
        wsm.addPolicySet("http://host/emp");
        assertEquals(2, wsm.getDocument().getDocumentElement().getElementsByTagNameNS("*", "policySet").getLength());

        // Publishing makes the edited WSM file reachable through /files, where the Dept policy set
        // is checked.
        cr.publish(PublishOptions.builder().build());
        return null;
      });
    String served = _app.get("/files?applicationId=demo&path=" + WsmAssemblyResource.DEFAULT_WSM_ASSEMBLY_FILE).text();
    assertTrue(served, served.contains("PATH('http://host/dept')"));
  }

  @Test
  public void beanDefinitionImport()
    throws Exception
  {
    importWithout("adf/META-INF/connections.xml");
    // Port 0 lets the OS pick a free port. The handler records each requested path and answers
    // with a JavaBean document whose Name is that path without its leading slash, so /emp gives
    // Name emp.
    HttpServer describe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Synchronized because the server's handler thread appends while the test thread reads.
    List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    describe.createContext("/", exchange -> {
        asked.add(exchange.getRequestURI().getPath());
        byte[] body = ("<JavaBean xmlns=\"http://xmlns.oracle.com/maf/beanmodel\" Name=\"" +
                       exchange.getRequestURI().getPath().substring(1) + "\"/>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    describe.start();
    String base = "http://127.0.0.1:" + describe.getAddress().getPort() + "/";
    try
    {
      _app.inApp(() -> {
          ContentRepository cr = ContentRepository.get("demo");
          // The WSM assembly file is passed as null here; the two controls' describe URLs point at
          // the local server.
          DataControlsResource.create(cr, DataControlsResource.DEFAULT_DATA_CONTROLS_FILE,
                                      ConnectionsResource.DEFAULT_CONNECTIONS_FILE, null)
                              .addRestDataControl("Emp", "conn1", base + "emp")
                              .addRestDataControl("Dept", "conn2", base + "dept");
          JbdImportUtil jbd = JbdImportUtil.create(cr, DataControlsResource.DEFAULT_DATA_CONTROLS_FILE,
                                                   ConnectionsResource.DEFAULT_CONNECTIONS_FILE,
                                                   JbdImportUtil.JAVA_BEAN_DEFINITIONS_DIR);
          // Importing all definitions fetches each control's describe URL once, in the order the
          // controls were added; naming one control then fetches only that one, bringing the count
          // to 3.
          jbd.importJbdResources();
          assertEquals(List.of("/emp", "/dept"), asked);
          jbd.importJbdResources("Emp");
          assertEquals(3, asked.size());
          return null;
        });
      _app.inApp(() -> {
          ContentRepository cr = ContentRepository.get("demo");
          for (String name : List.of("Emp", "Dept"))
          {
            // Each definition is stored as <dir>/<Name>.xml. A single child node shows that
            // re-importing Emp replaced its document rather than appending a second root.
            Document d = cr.getResource(JbdImportUtil.JAVA_BEAN_DEFINITIONS_DIR + "/" + name + ".xml").getDocument();
            assertEquals(name.toLowerCase(), d.getDocumentElement().getAttribute("Name"));
            assertEquals(1, d.getChildNodes().getLength());
          }
          return null;
        });
    }
    finally
    {
      // Stopping in finally frees the port even when an assertion fails.
      describe.stop(0);
    }
  }

  @Test
  public void connectionsWithExpressions()
    throws Exception
  {
    // The #{serviceHost} expression in the connections file resolves against this system property;
    // clearing it in finally keeps it out of other tests.
    System.setProperty("serviceHost", "http://service.test");
    try
    {
      Map<String, byte[]> entries = Archives.application("demo", "1.0");
      // The note holds an embedded newline, to check that text content passes through the
      // rewritten file unchanged.
      entries.put("adf/META-INF/connections.xml",
                  Archives.xml(EL_CONNECTIONS.replace("</Contents>", "<note>first\nsecond</note></Contents>")));
      WebAppServer.jmx("importLibrary", Archives.file(entries).getPath());
      // Import adds one reference with className fileCacheChecksum, and publishing must keep its
      // name unchanged.
      String checksum = _app.inApp(() -> fileCacheChecksum());
      assertNotNull(checksum);
      _app.inApp(() -> {
          ContentRepository.get("demo").publish(PublishOptions.builder().build());
          return null;
        });
      assertEquals(checksum, _app.inApp(() -> fileCacheChecksum()));

      // The served archive has the expression resolved and the checksum reference stripped,
      // although the stored document still holds it.
      String zipped = entry(_app.get("/files?applicationId=demo").body, "adf/META-INF/connections.xml");
      assertTrue(zipped, zipped.contains("url=\"http://service.test/api\"") && !zipped.contains("fileCacheChecksum"));
      assertTrue(zipped, zipped.contains("<note>first\nsecond</note>"));
      assertTrue(_app.get("/files?applicationId=demo&path=/adf/META-INF/connections.xml").text()
                 .contains("url=\"http://service.test/api\""));

      // The store has a single source folder under mainline. The overlay is written at the same
      // relative path under sandboxes/sb1, and the sandbox request serves it with the expression
      // resolved.
      String source = new File(_store, "mainline/mobilerepos/source").listFiles()[0].getName();
      File overlay = new File(_store, "sandboxes/sb1/mobilerepos/source/" + source + "/adf/META-INF/connections.xml");
      overlay.getParentFile().mkdirs();
      Files.write(overlay.toPath(), Archives.xml(EL_CONNECTIONS.replace("/api", "/sandboxed")));
      String sandboxed = _app.get("/files/sb1?applicationId=demo&path=/adf/META-INF/connections.xml").text();
      assertTrue(sandboxed, sandboxed.contains("url=\"http://service.test/sandboxed\""));
    }
    finally
    {
      System.clearProperty("serviceHost");
    }
  }

  @Test
  public void anUnknownNameInAnExpressionIsEmpty()
    throws Exception
  {
    Map<String, byte[]> entries = Archives.application("demo", "1.0");
    entries.put("adf/META-INF/connections.xml", Archives.xml(EL_CONNECTIONS.replace("serviceHost", "notDefinedHere")));
    WebAppServer.jmx("importLibrary", Archives.file(entries).getPath());
    String served = _app.get("/files?applicationId=demo&path=/adf/META-INF/connections.xml").text();
    // An undefined name in an expression resolves to an empty string, so #{notDefinedHere}/api
    // becomes /api.
    assertTrue(served, served.contains("url=\"/api\""));
  }

  @Test
  public void libraryUploads()
    throws Exception
  {
    // The same application entries serve as an in-memory zip for the uploads and as a jar file on
    // disk for the direct imports.
    final byte[] archive = Archives.zip(Archives.application("demo", "1.0"));
    File jar = Archives.file(Archives.application("demo", "1.0"));
    // The servlet temp dir is checked at the end for leftover jars.
    File temp = (File) _app.getServletContext().getAttribute("javax.servlet.context.tempdir");
    List<Upload> uploads = new ArrayList<Upload>();
    _app.inApp(() -> {
        // The first import creates one version label and the merged import adds a second, giving
        // 2.
        assertEquals("demo", LibraryImportUtils.importLibrary(new JarFile(jar), ImportOptions.builder().build())
                                               .getApplicationId());
        LibraryImportUtils.importLibrary(new JarFile(jar), ImportOptions.builder().mergeOnImport(true).build());
        assertEquals(2, ContentRepository.get("demo").getVersionLabels().size());

        // With no FacesContext on this thread, the upload path fails with the message checked
        // below.
        Upload outside = new Upload("demo.jar", "application/java-archive", archive);
        uploads.add(outside);
        assertEquals("Must be called on a JSF request thread.", uploadFailure(outside));

        // Creating a FacesContextImpl gives the following imports a JSF request context on this
        // thread; releasing it in finally ends that context even if an assertion fails.
        FacesContext faces = new FacesContextImpl(_app.getServletContext(), null, null);
        try
        {
          // A .jar declared as a Java archive and a .maa sent as octet-stream are both accepted,
          // each adding a label: 2 + 2 = 4.
          for (Upload upload : List.of(new Upload("demo.jar", "application/java-archive", archive),
                                       new Upload("demo.maa", "application/octet-stream", archive)))
          {
            uploads.add(upload);
            LibraryImportUtils.importLibrary(upload, ImportOptions.builder().mergeOnImport(true).build());
          }
          assertEquals(4, ContentRepository.get("demo").getVersionLabels().size());

          // The file name and the content type are both checked: a .zip, or a .jar declared as
          // text/plain, is refused.
          for (Upload refused : List.of(new Upload("demo.zip", "application/octet-stream", archive),
                                        new Upload("demo.jar", "text/plain", archive)))
          {
            uploads.add(refused);
            assertTrue(uploadFailure(refused).startsWith("Uploaded file is not a MAA"));
          }
        }
        finally
        {
          faces.release();
        }
        return null;
      });
    // Every upload, accepted or refused, must have been disposed. No ten-letter temp jar may
    // remain in the temp dir, and no file there may be left open.
    for (Upload upload : uploads)
      assertTrue(upload.name, upload.disposed);
    assertFalse(Files.walk(temp.toPath()).anyMatch(p -> p.getFileName().toString().matches("[a-zA-Z]{10}\\.jar")));
    assertEquals(List.of(), Archives.openFiles(temp.getPath()));
  }

  /**
   * Minimal UploadedFile over a byte array that records whether dispose was called. getInputStream
   * returns a new stream on each call, so the bytes can be read more than once.
   */
  private static final class Upload
    implements UploadedFile
  {
    Upload(String name, String contentType, byte[] bytes)
    {
      this.name = name;
      _contentType = contentType;
      _bytes = bytes;
    }

    public String getFilename()
    {
      return name;
    }

    public String getContentType()
    {
      return _contentType;
    }

    public long getLength()
    {
      return _bytes.length;
    }

    public Object getOpaqueData()
    {
      return null;
    }

    public InputStream getInputStream()
    {
      return new ByteArrayInputStream(_bytes);
    }

    public void dispose()
    {
      disposed = true;
    }

    /**
     * Package-visible so the test can report the name and read the disposed flag after the import.
     */
    final String name;
    boolean disposed;
    private final String _contentType;
    private final byte[] _bytes;
  }

  /**
   * Runs a merged import that must fail and returns the LibraryImportException message. An
   * accepted upload fails the test.
   */
  private static String uploadFailure(Upload upload)
    throws Exception
  {
    try
    {
      LibraryImportUtils.importLibrary(upload, ImportOptions.builder().mergeOnImport(true).build());
      // fail throws, so the return below is never reached.
      fail("the upload was accepted");
      return null;
    }
    catch (LibraryImportUtils.LibraryImportException e)
    {
      return e.getMessage();
    }
  }

  /**
   * Scans only the root's direct child elements for one whose className is fileCacheChecksum, and
   * returns its name attribute, or null when there is none. A second match fails the test.
   */
  private static String fileCacheChecksum()
    throws Exception
  {
    NodeList references = ContentRepository.get("demo").getResource(ConnectionsResource.DEFAULT_CONNECTIONS_FILE)
                                           .getDocument().getDocumentElement().getChildNodes();
    String checksum = null;
    for (int i = 0; i < references.getLength(); i++)
    {
      if (references.item(i) instanceof Element &&
          "fileCacheChecksum".equals(((Element) references.item(i)).getAttribute("className")))
      {
        assertNull("a second checksum reference", checksum);
        checksum = ((Element) references.item(i)).getAttribute("name");
      }
    }
    return checksum;
  }

  /**
   * Returns the first descendant, at any depth and in any namespace, with the given local name;
   * the test fails when there is none.
   */
  private static Element child(Element parent, String localName)
  {
    NodeList children = parent.getElementsByTagNameNS("*", localName);
    assertTrue(localName, children.getLength() > 0);
    return (Element) children.item(0);
  }

  /**
   * Reads the zip until an entry with exactly this name appears and returns its bytes decoded as
   * UTF-8. A missing entry fails the test.
   */
  private static String entry(byte[] zip, String name)
    throws Exception
  {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
      {
        if (e.getName().equals(name))
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    fail("no " + name);
    return null;
  }

  /**
   * Imports the demo 1.0 archive through JMX with one entry removed.
   */
  private void importWithout(String entry)
    throws Exception
  {
    Map<String, byte[]> entries = Archives.application("demo", "1.0");
    entries.remove(entry);
    WebAppServer.jmx("importLibrary", Archives.file(entries).getPath());
  }

  /**
   * One Reference named svc whose url is the #{serviceHost} expression followed by /api; the tests
   * vary it with String.replace.
   */
  private static final String EL_CONNECTIONS =
    "<References xmlns=\"http://xmlns.oracle.com/adf/jndi\"><Reference name=\"svc\" className=\"oracle.adf.model.connection.url.HttpURLConnection\">" +
    "<RefAddresses><XmlRefAddr addrType=\"svc\"><Contents><urlconnection name=\"svc\" url=\"#{serviceHost}/api\"/>" +
    "</Contents></XmlRefAddr></RefAddresses></Reference></References>";

  /**
   * Store root, used when a test writes a sandbox overlay straight to disk.
   */
  private File _store;
  private WebAppServer _app;
}
