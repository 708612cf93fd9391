// Stand-in for the store's list of documents that differ between two labels.
package oracle.mds.transfer;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.mds.core.MDSInstance;

public class VersionTransferUnitList
  extends TransferUnitList
{
  /**
   * The documents below the given folders ("folder/**") whose content in label "to" differs
   * from label "from", or that "from" lacks.
   */
  public static VersionTransferUnitList create(MDSInstance instance, List<String> paths, TransferOptions options,
                                               boolean includeCustomizations, boolean includeBase,
                                               String fromLabel, String toLabel)
  {
    Map<String, String> from = instance.__label(fromLabel).__contents();
    Map<String, String> to = instance.__label(toLabel).__contents();
    VersionTransferUnitList list = new VersionTransferUnitList();
    for (String name : new TreeSet<String>(to.keySet()))
    {
      for (String path : paths)
      {
        String folder = path.endsWith("/**") ? path.substring(0, path.length() - 2) : path;
        if (name.startsWith(folder) && !to.get(name).equals(from.get(name)))
        {
          list._units.add(new TransferUnit(name));
          break;
        }
      }
    }
    return list;
  }
}
