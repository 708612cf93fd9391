// Stand-in for the framework's environment of a context: the servlet context it runs in.
package oracle.adf.share;

import javax.servlet.ServletContext;

public class Environment
{
  Environment(ServletContext sc)
  {
    _servletContext = sc;
  }

  /**
   * Nothing in these stand-ins behaves differently inside or outside a faces request.
   */
  public void setFacesEnvironment(boolean facesEnvironment)
  {
  }

  ServletContext getServletContext()
  {
    return _servletContext;
  }

  private final ServletContext _servletContext;
}
