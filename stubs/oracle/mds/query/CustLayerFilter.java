// Stand-in for the store's customization layer filter of a transfer.
package oracle.mds.query;

import java.util.Collections;
import java.util.List;

public class CustLayerFilter
{
  public CustLayerFilter(String layerName)
  {
    this(layerName, Collections.<String>emptyList());
  }

  public CustLayerFilter(String layerName, List<String> layerValues)
  {
  }
}
