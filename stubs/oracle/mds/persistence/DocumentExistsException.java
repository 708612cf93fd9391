// Stand-in for the store's exception for a document that already exists in a persistence transaction.
package oracle.mds.persistence;

public class DocumentExistsException
  extends oracle.mds.exception.MDSException
{
  public DocumentExistsException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
