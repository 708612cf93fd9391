// Stand-in for the store's exception for a document that already exists.
package oracle.mds.core;

public class MetadataExistsException
  extends oracle.mds.exception.MDSException
{
  public MetadataExistsException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
