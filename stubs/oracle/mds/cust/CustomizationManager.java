// Stand-in for the store's customization manager: no customization layers are configured.
package oracle.mds.cust;

import oracle.mds.config.CustConfig;
import oracle.mds.core.MetadataObject;

public class CustomizationManager
{
  public CustClassList getCustClassList(CustConfig config, String name, Object filter, Object options)
  {
    return new CustClassList();
  }

  public CustClassList getCustClassList(CustConfig config, MetadataObject mo)
  {
    return new CustClassList();
  }
}
