// Stand-in for the store's metadata object name.
package oracle.mds.naming;

public class MOName
  extends DocumentName
{
  public MOName(String name)
  {
    super(name);
  }

  /**
   * The last segment of the name.
   */
  public String getLocalName()
  {
    String name = getAbsoluteName();
    return name.substring(name.lastIndexOf('/') + 1);
  }
}
