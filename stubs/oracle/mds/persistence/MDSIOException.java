// Stand-in for the store's exception for a failed store read or write.
package oracle.mds.persistence;

public class MDSIOException
  extends oracle.mds.exception.MDSException
{
  public MDSIOException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
