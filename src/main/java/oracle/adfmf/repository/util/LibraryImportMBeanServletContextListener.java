/*
 * Ties a LibraryImportMBeanListenerImpl to the web application's lifecycle: startup starts a new
 * instance with the servlet context, and shutdown calls stop on a separate new instance. No
 * instance is kept between the two callbacks, and any exception is rethrown wrapped in a
 * RuntimeException.
 */
package oracle.adfmf.repository.util;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.adfmfinternal.repository.util.LibraryImportMBeanListenerImpl;

/**
 * ServletContextListener to start the mbean
 *
 *  @see oracle.adfmfinternal.repository.util.LibraryImportMBeanListenerImpl
 */
public class LibraryImportMBeanServletContextListener implements ServletContextListener {
  /**
   * 
   * @param event the ServletContextEvent
   */
  public void contextInitialized(ServletContextEvent event) {
    try {
       LibraryImportMBeanListenerImpl listener = new LibraryImportMBeanListenerImpl();
       listener.start(event.getServletContext());
    } catch (Exception ex) {          
      throw new RuntimeException(ex);
    }
  }
  
  public void contextDestroyed(ServletContextEvent event) {
    try {
     LibraryImportMBeanListenerImpl listener = new LibraryImportMBeanListenerImpl();
     listener.stop();
    } catch (Exception ex) {          
      throw new RuntimeException(ex);      
    }
  }
}
