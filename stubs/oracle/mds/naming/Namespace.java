// Stand-in for the store's namespace: an absolute folder of the store.
package oracle.mds.naming;

import oracle.mds.exception.InvalidNamespaceException;

public final class Namespace
{
  public static Namespace create(String path)
    throws InvalidNamespaceException
  {
    if (path == null || !path.startsWith("/"))
      throw new InvalidNamespaceException("A namespace must start with '/': " + path);

    return new Namespace(path);
  }

  @Override
  public String toString()
  {
    return _path;
  }

  private Namespace(String path)
  {
    _path = path;
  }

  private final String _path;
}
