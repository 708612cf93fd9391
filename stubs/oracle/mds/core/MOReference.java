// Stand-in for the store's reference to a metadata object by name.
package oracle.mds.core;

import oracle.mds.naming.MOName;

public final class MOReference
{
  public static MOReference create(String name)
  {
    return new MOReference(name);
  }

  public String getName()
  {
    return _name;
  }

  public MOName getMOName()
  {
    return new MOName(_name);
  }

  @Override
  public String toString()
  {
    return "MOReference[" + _name + "]";
  }

  private MOReference(String name)
  {
    _name = name;
  }

  private final String _name;
}
