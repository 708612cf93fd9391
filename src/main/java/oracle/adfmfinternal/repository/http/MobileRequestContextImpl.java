/*
 * Holds the servlet context, request and framework context given to its constructor, and returns
 * each one unchanged from the matching MobileRequestContext getter.
 */
package oracle.adfmfinternal.repository.http;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;
import oracle.adfmf.repository.http.MobileRequestContext;

public final class MobileRequestContextImpl implements MobileRequestContext {
  
  @Override
  public ServletContext getServletContext() {
    return this._servletContext;
  }

  @Override
  public HttpServletRequest getRequest() {
    return this._request;
  }

  @Override
  public ADFContext getAdfContext() {
    return this._adfContext;
  }

  /**
   * The constructor is package-private, so only code in this package can create instances. All
   * three references are stored exactly as passed, including null.
   */
  MobileRequestContextImpl(ServletContext sc, HttpServletRequest request, ADFContext adfContext) {
    this._servletContext = sc;
    this._request = request;
    this._adfContext = adfContext;
  }

  private final ServletContext _servletContext;
  private final HttpServletRequest _request;
  private final ADFContext _adfContext;
}
