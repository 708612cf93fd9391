// Stand-in for the framework's JNDI helper class, named as the owner of an initial context.
package oracle.adf.share.jndi;

public final class AdfJndiHelper
{
  private AdfJndiHelper()
  {
  }
}
