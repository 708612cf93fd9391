// Stand-in for the store's list of customization classes: empty, as none is configured.
package oracle.mds.cust;

public final class CustClassList
{
  public int size()
  {
    return 0;
  }

  public CustomizationClass item(int index)
  {
    throw new IndexOutOfBoundsException("No customization class is configured: " + index);
  }
}
