// Stand-in for the store's customization configuration: it maps no names to customization classes.
package oracle.mds.config;

public class CustConfig
{
  public CustClassListMapping[] getMappings()
  {
    return new CustClassListMapping[0];
  }
}
