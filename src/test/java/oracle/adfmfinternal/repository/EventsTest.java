/*
 * Checks that repository listeners hear catalog and repository changes, that a second web app
 * sharing the store hears the first one's changes as REMOTE events, and that request interceptors
 * named in a service file see every request. Each test starts a server on a fresh store, makes a
 * request before anything else, attaches Recorder listeners inside the web app through inApp, then
 * drives imports, publishes and version changes over JMX or the Java API. The recorded event
 * strings are compared with labels read back from the catalog listing.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.event.CatalogEvent;
import oracle.adfmf.repository.event.ContentRepositoryEventListener;
import oracle.adfmf.repository.event.RepositoryEvent;
import oracle.adfmf.repository.http.MobileRequestContext;
import oracle.adfmf.repository.http.MobileRequestInterceptor;

import org.junit.Test;

/**
 * Repository events, two web apps on one store, and request interceptors.
 */
public class EventsTest
{
  @Test
  public void listenersHearImportsAndPublishes()
    throws Exception
  {
    try (WebAppServer app = WebAppServer.start(WebAppServer.newStoreDir(), Collections.<String, String>emptyMap()))
    {
      // The request comes before the import because importLibrary fails until a request has
      // registered the repository.
      app.get("/rest/catalogs?applicationId=demo");
      Recorder recorder = new Recorder();
      app.inApp(() -> {
          ContentRepository.attachListener(recorder);
          return null;
        });
      importDemo("1.0");
      app.inApp(() -> {
          ContentRepository.get("demo").publish(PublishOptions.builder().build());
          return null;
        });
      // The first listed label is taken as the import's and the second as the publish's; a CREATED
      // repository event comes first, then a COMMITTED before each IMPORTED or PUBLISHED event of
      // the same label.
      List<String> labels = labels(app, "/rest/catalogs?applicationId=demo");
      assertEquals(List.of("CREATED", "COMMITTED " + labels.get(0), "IMPORTED " + labels.get(0),
                           "COMMITTED " + labels.get(1), "PUBLISHED " + labels.get(1)), recorder.events);
      // Reading the catalog of the first COMMITTED event threw IllegalStateException, which the
      // Recorder turns into this marker, while the PUBLISHED event's catalog could be read.
      assertEquals("IllegalStateException", recorder.committedCatalog);
      assertEquals(labels.get(1), recorder.publishedCatalog);

      app.inApp(() -> {
          ContentRepository.detachListener(recorder);
          ContentRepository.get("demo").publish(PublishOptions.builder().build());
          return null;
        });
      // Still five events: the publish after detaching reached the recorder no more.
      assertEquals(5, recorder.events.size());

      // The provider that initializeRepository destroys hears no more changes.
      Recorder destroyed = new Recorder();
      app.inApp(() -> { ContentRepository.attachListener(destroyed); return null; });
      // The listener was attached before initializeRepository; the deactivation that follows must
      // reach it with no event at all.
      WebAppServer.jmx("initializeRepository");
      WebAppServer.jmx("deactivateVersions", "demo", ".*");
      assertEquals(List.of(), destroyed.events);
    }
  }

  @Test
  public void twoWebAppsOnOneStore()
    throws Exception
  {
    // Two web apps, /first and /second, share one store; the null argument is the extra classpath
    // that interceptorsSeeEveryRequest fills.
    try (WebAppServer app = WebAppServer.start(WebAppServer.newStoreDir(), Collections.<String, String>emptyMap(), null,
                                               "/first", "/second"))
    {
      // Each web app gets a request before its listener is attached.
      app.get("/first/rest/catalogs?applicationId=demo");
      app.get("/second/rest/catalogs?applicationId=demo");
      Recorder first = new Recorder();
      Recorder second = new Recorder();
      app.inApp(0, () -> { ContentRepository.attachListener(first); return null; });
      app.inApp(1, () -> { ContentRepository.attachListener(second); return null; });

      // The MBean is the first web app's.
      importDemo("1.0");
      List<String> imported = labels(app, "/first/rest/catalogs?applicationId=demo");
      // The second web app did not import, so it hears the new label only as a REMOTE event and
      // lists the same labels as the first.
      assertEquals(List.of("CREATED", "REMOTE " + imported.get(0)), second.events);
      assertEquals(imported, labels(app, "/second/rest/catalogs?applicationId=demo"));

      app.inApp(0, () -> {
          ContentRepository.get("demo").publish(PublishOptions.builder().build());
          return null;
        });
      List<String> labels = labels(app, "/first/rest/catalogs?applicationId=demo");
      assertEquals(List.of("CREATED", "REMOTE " + labels.get(0), "REMOTE " + labels.get(1)), second.events);
      // The second web app serves the published label as its default catalog without having
      // published it itself.
      assertTrue(app.get("/second/rest/catalog?applicationId=demo").text().contains("versionLabel=\"" + labels.get(1) + "\""));

      // The pattern matches every application version starting with "1."; while deactivated, a
      // catalog request for version 1.0 gets 426, and after activation 200 again, with one
      // DEACTIVATED and one ACTIVATED event per label in the second app.
      WebAppServer.jmx("deactivateVersions", "demo", "1\\..*");
      assertEquals(426, app.get("/second/rest/catalog?applicationId=demo&applicationVersion=1.0").status);
      WebAppServer.jmx("activateVersions", "demo", "1\\..*");
      assertEquals(200, app.get("/second/rest/catalog?applicationId=demo&applicationVersion=1.0").status);
      assertEquals(List.of("CREATED", "REMOTE " + labels.get(0), "REMOTE " + labels.get(1), "DEACTIVATED " + labels.get(0),
                           "DEACTIVATED " + labels.get(1), "ACTIVATED " + labels.get(0), "ACTIVATED " + labels.get(1)),
                   second.events);

      // The first web app made these changes itself.
      for (String event : first.events)
        assertTrue(first.events.toString(), !event.startsWith("REMOTE") && !event.contains("ACTIVATED"));

      // A change the second web app makes after the first one's is newer for the first too.
      app.inApp(1, () -> ContentRepository.get("demo").deactivateVersionLabels("1\\..*"));
      // The second web app deactivates through the Java API after the first one activated over
      // JMX; the first web app must now refuse version 1.0 as well.
      assertEquals(426, app.get("/first/rest/catalog?applicationId=demo&applicationVersion=1.0").status);
    }
  }

  @Test
  public void interceptorsSeeEveryRequest()
    throws Exception
  {
    // A temporary folder with a META-INF/services file naming Counting registers it as a
    // MobileRequestInterceptor; the folder goes to the server as extra classpath.
    File classpath = Files.createTempDirectory("classpath").toFile();
    File services = new File(classpath, "META-INF/services/" + MobileRequestInterceptor.class.getName());
    services.getParentFile().mkdirs();
    Files.write(services.toPath(), Counting.class.getName().getBytes(StandardCharsets.UTF_8));
    try (WebAppServer app = WebAppServer.start(WebAppServer.newStoreDir(), Collections.<String, String>emptyMap(),
                                               classpath))
    {
      // seen is static, so it is cleared first; the servlet paths show one call per request, in
      // request order, for both the REST and the files endpoint.
      Counting.seen.clear();
      app.get("/rest/catalogs?applicationId=demo");
      app.get("/files?applicationId=demo");
      assertEquals(List.of("/rest", "/files"), Counting.seen);

      // An exception thrown from intercept turns the request into a 500 whose body holds its
      // message; fail is reset at once so later requests pass.
      Counting.fail = true;
      WebAppServer.Response refused = app.get("/rest/catalogs?applicationId=demo");
      Counting.fail = false;
      StartTest.assertStatus(refused, 500, "refused by the interceptor");
    }
  }

  /**
   * Found by name through the service file, so it stays public and static and keeps its implicit
   * no-argument constructor.
   */
  public static final class Counting
    extends MobileRequestInterceptor
  {
    static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    static volatile boolean fail;

    @Override
    public void intercept(MobileRequestContext ctx)
    {
      // Inside intercept the current ADF context is the one the request context hands out, and its
      // servlet context is the request's own.
      assertSame(ADFContext.getCurrent(), ctx.getAdfContext());
      assertSame(ctx.getServletContext(), ctx.getRequest().getServletContext());
      seen.add(ctx.getRequest().getServletPath());
      if (fail)
        throw new IllegalStateException("refused by the interceptor");
    }
  }

  private static final class Recorder
    extends ContentRepositoryEventListener
  {
    /**
     * Listeners can be called on threads other than the test's, so the list is synchronized.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    String committedCatalog;
    String publishedCatalog;

    @Override
    public void handleRepositoriesChanged(RepositoryEvent event)
    {
      // Repository events are recorded by type alone, such as "CREATED"; catalog events add a
      // space and the version label.
      events.add(event.getEventType().toString());
    }

    @Override
    public void handleCatalogChange(CatalogEvent event)
    {
      events.add(event.getEventType() + " " + event.getVersionLabel());
      try
      {
        // Only the first COMMITTED catalog is kept, and String.valueOf turns a null catalog into
        // "null". An IllegalStateException from either getCatalog call is replaced by a marker;
        // any other exception fails the test.
        if (event.getEventType() == CatalogEvent.Type.COMMITTED && committedCatalog == null)
          committedCatalog = String.valueOf(event.getCatalog());
        if (event.getEventType() == CatalogEvent.Type.PUBLISHED)
          publishedCatalog = event.getCatalog().getVersionLabel();
      }
      catch (IllegalStateException e)
      {
        committedCatalog = "IllegalStateException";
      }
      catch (Exception e)
      {
        fail(e.toString());
      }
    }
  }

  private static void importDemo(String version)
    throws Exception
  {
    // Writes a fresh demo archive with the given version to a temporary file and imports it by
    // path over JMX.
    WebAppServer.jmx("importLibrary", Archives.file(Archives.application("demo", version)).getPath());
  }

  private static List<String> labels(WebAppServer app, String path)
    throws Exception
  {
    List<String> labels = new ArrayList<String>();
    // Collects every versionLabel attribute of the response in document order, keeping duplicates,
    // unlike the sorted set that ImportServeTest.labels returns.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("versionLabel=\"([^\"]+)\"").matcher(app.get(path).text());
    while (m.find())
      labels.add(m.group(1));
    return labels;
  }

}
