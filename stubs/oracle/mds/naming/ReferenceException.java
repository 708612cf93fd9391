// Stand-in for the store's exception for a malformed document name.
package oracle.mds.naming;

public class ReferenceException
  extends oracle.mds.exception.MDSException
{
  public ReferenceException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
