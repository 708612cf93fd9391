package oracle.adfmfinternal.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.servlet.ServletContext;

import oracle.adfmfinternal.repository.util.ADFContextTask;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp in an embedded Jetty on 127.0.0.1, with its store in a folder
 * of the test's own.
 */
public final class WebAppServer implements AutoCloseable
{
  /**
   * One context at "/", with no extra class path.
   */
  public static WebAppServer start(File storeDir, Map<String, String> initParameters)
    throws Exception
  {
    return start(storeDir, initParameters, null);
  }

  /**
   * @param extraClasspath a folder added to the web app's class path, or null
   */
  public static WebAppServer start(File storeDir, Map<String, String> initParameters, File extraClasspath)
    throws Exception
  {
    return start(storeDir, initParameters, extraClasspath, "/");
  }

  /**
   * The same web app under each context path, all on the one store folder.
   */
  public static WebAppServer start(File storeDir, Map<String, String> initParameters, File extraClasspath,
                                   String... contextPaths)
    throws Exception
  {
    // Set before the contexts are built and started, for the web app to find its store folder.
    System.setProperty("mds.store.dir", storeDir.getPath());
    WebAppContext[] webapps = new WebAppContext[contextPaths.length];
    for (int i = 0; i < contextPaths.length; i++)
    {
      // The webapp folder is a relative path, resolved against the working directory of the test
      // run.
      WebAppContext webapp = new WebAppContext("src/main/webapp", contextPaths[i]);
      if (extraClasspath != null)
        webapp.setExtraClasspath(extraClasspath.getPath());
      // With parent loader priority, the web app loads classes from the test class path first, so
      // classes used in `inApp` are the same ones the test sees.
      webapp.setParentLoaderPriority(true);
      // A failure while a context starts makes server.start() throw, instead of leaving that
      // context unavailable.
      webapp.setThrowUnavailableOnStartupException(true);
      for (Map.Entry<String, String> e : initParameters.entrySet())
        webapp.setInitParameter(e.getKey(), e.getValue());
      webapps[i] = webapp;
    }

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, read back with getLocalPort once the server has
    // started.
    connector.setPort(0);
    server.addConnector(connector);
    server.setHandler(new ContextHandlerCollection(webapps));
    server.start();
    return new WebAppServer(server, webapps, connector.getLocalPort());
  }

  public static File newStoreDir()
    throws IOException
  {
    return Files.createTempDirectory("mds-store").toFile();
  }

  /**
   * GETs the path.
   */
  public Response get(String path)
    throws IOException
  {
    // Each call opens a new connection to the port chosen at start.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + _port + path).openConnection();
    int status = c.getResponseCode();
    // Statuses of 400 and above are read from the error stream, which can be null; the body is
    // then empty.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null)
      in.transferTo(body);
    // The connection is kept so that headers can be read later through `header`.
    return new Response(status, c, body.toByteArray());
  }

  public static final class Response
  {
    public final int status;
    public final byte[] body;

    public String header(String name)
    {
      return _connection.getHeaderField(name);
    }

    public String text()
    {
      return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
      // The status plus body, used by the tests as an assertion message.
      return status + " " + text();
    }

    private Response(int status, HttpURLConnection connection, byte[] body)
    {
      this.status = status;
      this.body = body;
      _connection = connection;
    }

    private final HttpURLConnection _connection;
  }

  /**
   * Runs the work inside the web app, in an ADF context made for its servlet context.
   */
  public <T> T inApp(final Callable<T> work)
  {
    return inApp(0, work);
  }

  /**
   * Runs the work inside the web app of the index-th context path.
   */
  public <T> T inApp(int webapp, final Callable<T> work)
  {
    // The one-element array lets the anonymous task hand back the result, and checked exceptions
    // from the work are rethrown wrapped in RuntimeException.
    final Object[] result = new Object[1];
    // The task runs with the chosen context's servlet context and null session, request and
    // response.
    new ADFContextTask()
    {
      protected void performTask(Object context, Object session, Object request, Object response)
      {
        try
        {
          result[0] = work.call();
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    }.setReuseExistingContext(false).run(_webapps[webapp].getServletContext(), null, null, null);
    // The cast is unchecked; a mismatched T shows up as a ClassCastException in the caller.
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  /**
   * Invokes an operation of the library import MBean; Boolean arguments are passed as boolean,
   * the others as String.
   */
  public static Object jmx(String operation, Object... args)
    throws Exception
  {
    // The signature is built from the argument types, e.g. (path, true, "") becomes String,
    // boolean, String; any argument other than a Boolean is declared as String.
    String[] signature = new String[args.length];
    for (int i = 0; i < args.length; i++)
      signature[i] = args[i] instanceof Boolean ? "boolean" : "java.lang.String";
    return ManagementFactory.getPlatformMBeanServer()
      .invoke(new ObjectName("oracle.maf.mbean:name=LibraryImportMBean,type=LibraryImportMBean"), operation, args,
              signature);
  }

  /**
   * The first group of every match of the regular expression in the text.
   */
  public static TreeSet<String> values(String text, String regex)
  {
    // A TreeSet sorts the values and collapses duplicates; the expression must contain a group 1.
    TreeSet<String> values = new TreeSet<String>();
    for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); )
      values.add(m.group(1));
    return values;
  }

  public ServletContext getServletContext()
  {
    // Always the first context path's servlet context.
    return _webapps[0].getServletContext();
  }

  public void close()
    throws Exception
  {
    // Stops Jetty; the store folder remains on disk.
    _server.stop();
  }

  private WebAppServer(Server server, WebAppContext[] webapps, int port)
  {
    _server = server;
    _webapps = webapps;
    _port = port;
  }

  private final Server _server;
  private final WebAppContext[] _webapps;
  private final int _port;
}
