package oracle.adfmf.repository.http;

/**
 * Interceptor for Mobile initiated REST requests.
 * <p>
 * The MobileRequestInterceptor provides hooks for integration into the REST
 * support.  Implementing plugins have access to the following:
 * <ul>
 * <li>Servlet context</li>
 * <li>Servlet request</li>
 * <li>ADF Context</li>
 * </ul>
 * 
 * @see javax.servlet.ServletContext
 * @see javax.servlet.http.HttpServletRequest
 * @see oracle.adf.share.ADFContext 
 */
public abstract class MobileRequestInterceptor {
    
    /** Called for a request to let the interceptor inspect it.
     * <p>
     * The {@link MobileRequestContext} provides access to the objects.
     * 
     * @param ctx {@link MobileRequestContext}
     */
    public abstract void intercept(MobileRequestContext ctx);
}
