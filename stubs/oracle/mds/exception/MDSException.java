// Stand-in for the store's base exception.
package oracle.mds.exception;

public class MDSException
  extends Exception
{
  public MDSException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
