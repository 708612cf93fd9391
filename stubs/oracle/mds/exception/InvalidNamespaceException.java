// Stand-in for the store's exception for a malformed namespace.
package oracle.mds.exception;

public class InvalidNamespaceException
  extends MDSException
{
  public InvalidNamespaceException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
