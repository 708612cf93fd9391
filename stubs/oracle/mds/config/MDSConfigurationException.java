// Stand-in for the store's exception for a configuration problem.
package oracle.mds.config;

public class MDSConfigurationException
  extends oracle.mds.exception.MDSException
{
  public MDSConfigurationException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
