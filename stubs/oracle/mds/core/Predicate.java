// Stand-in for the store's extended metadata key: a name within a namespace.
package oracle.mds.core;

public final class Predicate
{
  public static Predicate create(String name, String namespace)
  {
    return new Predicate(namespace + " " + name);
  }

  String __key()
  {
    return _key;
  }

  private Predicate(String key)
  {
    _key = key;
  }

  private final String _key;
}
