// Stand-in for the store's exception for a missing document.
package oracle.mds.core;

public class MetadataNotFoundException
  extends oracle.mds.exception.MDSException
{
  public MetadataNotFoundException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
