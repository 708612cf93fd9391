// Stand-in for the customization option of a store transfer (no customization is configured here).
package oracle.mds.transfer;

import java.util.List;

import oracle.mds.query.CustLayerFilter;

public class CustOption
  implements TransferOption
{
  public CustOption(List<CustLayerFilter> filters)
  {
  }
}
