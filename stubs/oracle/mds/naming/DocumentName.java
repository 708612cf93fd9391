// Stand-in for the store's document name: an absolute path.
package oracle.mds.naming;

public class DocumentName
{
  public static DocumentName create(String name)
  {
    return new DocumentName(name);
  }

  public String getAbsoluteName()
  {
    return _name;
  }

  /**
   * Null: names carry no version or customization part here.
   */
  public DocumentName getBaseDocumentName()
  {
    return null;
  }

  /**
   * Every document of this store is a metadata object.
   */
  public boolean isMetadataObjectName()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return _name;
  }

  protected DocumentName(String name)
  {
    _name = name;
  }

  private final String _name;
}
