// Stand-in for the JMX framework's platform ids: only the stand-alone platform exists here.
package oracle.as.jmx.framework;

public enum PlatformId
{
  STANDALONE
}
