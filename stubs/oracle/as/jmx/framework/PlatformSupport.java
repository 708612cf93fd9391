// Stand-in for the JMX framework's platform support: the platform is always stand-alone.
package oracle.as.jmx.framework;

public class PlatformSupport
{
  public PlatformId getPlatformId()
  {
    return PlatformId.STANDALONE;
  }
}
