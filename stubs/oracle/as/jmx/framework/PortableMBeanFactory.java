// Stand-in for the JMX framework's MBean factory, handing on to the JDK's platform MBeanServer.
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class PortableMBeanFactory
{
  public MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }

  public <T> Object createMBean(T implementation, Class<T> mbeanInterface)
    throws NotCompliantMBeanException
  {
    return new StandardMBean(implementation, mbeanInterface);
  }

  public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name)
  {
    // Returns the name unchanged; this stub does no namespace translation.
    return name;
  }

  public PlatformSupport getPlatformSupport()
  {
    return new PlatformSupport();
  }
}
