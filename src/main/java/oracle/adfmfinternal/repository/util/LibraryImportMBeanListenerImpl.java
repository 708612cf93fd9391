/*
 * Registers a LibraryImportMBean, built around the servlet context, with the MBean server from a
 * lazily created PortableMBeanFactory, and unregisters it on stop. start computes a
 * global-namespace object name, wraps the bean as a portable MBean and registers it. If that name
 * is already taken, start logs it and replaces the old registration. stop recomputes the same name
 * and unregisters every matching bean. Both paths share the one cached factory.
 */
package oracle.adfmfinternal.repository.util;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;

import oracle.adfmf.repository.util.LibraryImportMBean;
import oracle.as.jmx.framework.PlatformId;
import oracle.as.jmx.framework.PortableMBeanFactory;

public class LibraryImportMBeanListenerImpl {

  public void start(ServletContext servletContext) {
    MBeanServer mbeanServer = null;

    try {
      mbeanServer = _getPortableMBeanFactory().getMBeanServer();
    } catch (Exception x) {
      throw new RuntimeException(x);
    }
    ObjectName mbeanName = _getMBeanName();
    LibraryImportMBean mbean = new LibraryImportMBeanImpl(servletContext);
    Object portableMBean = null;
    try {
      portableMBean =
          _getPortableMBeanFactory().createMBean(mbean, LibraryImportMBean.class);
      // If a bean from an earlier start is still registered under this name, this throws
      // InstanceAlreadyExistsException, which the next handler turns into a re-registration.
      mbeanServer.registerMBean(portableMBean, mbeanName);
    } catch (InstanceAlreadyExistsException x) {
      _LOGGER.log(Level.INFO, "MBean: " + mbeanName + " already exists");
      try {
        _reRegisterMbean(mbeanServer, portableMBean, mbeanName);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    } catch (Exception x) {
      throw new RuntimeException(x);
    }
  }

  public void stop() {
    MBeanServer mbeanServer = null;
    try {
      mbeanServer = _getPortableMBeanFactory().getMBeanServer();
      _cleanupMBean(mbeanServer, _getMBeanName());
    } catch (Exception x) {
      throw new RuntimeException(x);
    }
  }

  /**
   * Created on first use and then reused, so every call on this listener talks to the same
   * factory.
   */
  private PortableMBeanFactory _getPortableMBeanFactory() {
    if (_portableMBeanFactory == null) {
      try {
        _portableMBeanFactory = new PortableMBeanFactory();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return _portableMBeanFactory;
  }


  private ObjectName _getMBeanName() {
    try {
      // Fixed domain and key properties, translated into the global namespace, so start and stop
      // always compute the same name.
      ObjectName mBeanName = new ObjectName("oracle.maf.mbean:name=LibraryImportMBean,type=LibraryImportMBean");
      return _getPortableMBeanFactory().translateObjectNameToGlobalNameSpace(mBeanName);
    } catch (Exception ex) {
      throw new RuntimeException("Could not get MBean name.", ex);
    }
  }

  private void _cleanupMBean(MBeanServer mbeanServer,
                             ObjectName mbeanName) throws InstanceNotFoundException,
                                                          MBeanRegistrationException {
    try {
      // Appending ",*" makes a property-list pattern that matches any registered name having these
      // key properties plus any extra ones.
      ObjectName queryName = new ObjectName(mbeanName.toString() + ",*");
      Set<ObjectName> names = mbeanServer.queryNames(queryName, null);
      // Only logs; each matched bean is still unregistered by the loop below.
      if (names.size() > 1) {
        _LOGGER.log(Level.WARNING, "More than one mbean matched query");
      }
      for (ObjectName name : names) {
        // The check skips names that were unregistered between the query and this call.
        if (mbeanServer.isRegistered(name)) {
          mbeanServer.unregisterMBean(name);
          _LOGGER.log(Level.INFO, "MBean: " + name + " deregistered");
        }
      }
    } catch (MalformedObjectNameException e) {
    }
  }

  private void _reRegisterMbean(MBeanServer server, Object mbean,
                                ObjectName mbeanName) throws InstanceAlreadyExistsException,
                                                             MBeanRegistrationException,
                                                             NotCompliantMBeanException {
    try {
      // On the standalone platform the existing registration is kept and the new bean is not
      // registered. If the platform lookup throws, re-registration goes ahead.
      PlatformId platformId = _getPlatformId();
      if (platformId == PlatformId.STANDALONE) {
        // no re-registration on the standalone platform
        return;
      }
    } catch (Exception e) {

    }
    try {
      // Removes the old bean first so the registerMBean below does not fail again on the same
      // name.
      _cleanupMBean(server, mbeanName);
    } catch (InstanceNotFoundException e) {
    }
    server.registerMBean(mbean, mbeanName);
  }


  public static PlatformId _getPlatformId() {
    try {
      // Static, so it builds its own factory instead of using the cached instance field.
      return new PortableMBeanFactory().getPlatformSupport().getPlatformId();
    } catch (Exception x) {
      throw new RuntimeException(x);
    }
  }

  private PortableMBeanFactory _portableMBeanFactory;
  private static Logger _LOGGER =
    Logger.getLogger(LibraryImportMBeanListenerImpl.class.getName());

}
