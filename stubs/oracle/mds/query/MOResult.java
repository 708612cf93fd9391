// Stand-in for one result of a store query.
package oracle.mds.query;

import oracle.mds.core.MOReference;
import oracle.mds.naming.MOName;

public final class MOResult
{
  MOResult(String name)
  {
    _name = name;
  }

  public MOName getMOName()
  {
    return new MOName(_name);
  }

  public MOReference getMOReference()
  {
    return MOReference.create(_name);
  }

  private final String _name;
}
