// Stand-in for the documents of a store transfer.
package oracle.mds.transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransferUnitList
{
  public int size()
  {
    return _units.size();
  }

  public Iterator<TransferUnit> iterator()
  {
    return _units.iterator();
  }

  public void clear()
  {
    _units.clear();
  }

  final List<TransferUnit> _units = new ArrayList<TransferUnit>();
}
