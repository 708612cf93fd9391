package oracle.adfmf.repository.http;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;

/** Utility class provided for REST resource security and tier identification
 * <p>
 * The MobileRequestContext class represents an intermediate context for the
 * the handling of Mobile-initiated REST requests.  Instances of this class
 * are passed into {@linkplain MobileRequestInterceptor MobileRequestInterceptors} so 
 * that services can simply integrate into the interceptor chain.  Access to the
 * {@link ADFContext} is provided for security checks.
 */
public interface MobileRequestContext {
   
    /** Retrieves the {@link ServletContext} associated with the request
     * 
     * @return {@linkplain ServletContext} associated with the current REST request;
     * @see ServletContext
     */
    public ServletContext getServletContext();
    
    /** Retrieves the {@link HttpServletRequest} associated with the request
     * 
     * @return {@linkplain HttpServletRequest} associated with the current REST request;
     * @see HttpServletRequest
     */  
    public HttpServletRequest getRequest();
    
    /** Retrieves the {@link ADFContext} associated with the request
     * 
     * @return {@linkplain ADFContext} instance associated with the request;
     * @see ADFContext
     */  
    public ADFContext getAdfContext();
}
