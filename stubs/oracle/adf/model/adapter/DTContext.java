// Stand-in for the data control design-time context: resolves paths on the class path or the file system.
package oracle.adf.model.adapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;

public class DTContext
{
  public static DTContext getInstance()
  {
    return _current;
  }

  protected static void setCurrentContextImpl(DTContext context)
  {
    _current = context;
  }

  /**
   * No connection context: this design-time context has no connections.
   */
  public Context getConnectionContext()
    throws Exception
  {
    return null;
  }

  /**
   * The class-path resource of that name, else the existing file, else null.
   */
  public URL getURL(String path)
  {
    URL url = Thread.currentThread().getContextClassLoader().getResource(path);
    if (url != null)
      return url;

    File file = new File(path);
    try
    {
      return file.exists() ? file.toURI().toURL() : null;
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(path, e);
    }
  }

  private static volatile DTContext _current = new DTContext();
}
