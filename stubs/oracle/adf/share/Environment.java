// Stand-in for the framework's environment of a context: the servlet context it runs in.
package oracle.adf.share;

import javax.servlet.ServletContext;

public class Environment
{
  Environment(ServletContext sc)
  {
    _servletContext = sc;
  }

  public void setFacesEnvironment(boolean facesEnvironment)
  {
    _facesEnvironment = facesEnvironment;
  }

  ServletContext getServletContext()
  {
    return _servletContext;
  }

  private final ServletContext _servletContext;
  private volatile boolean _facesEnvironment = true;
}
