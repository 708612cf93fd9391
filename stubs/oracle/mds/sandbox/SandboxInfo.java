// Stand-in for the description of a sandbox of the store.
package oracle.mds.sandbox;

public class SandboxInfo
{
  SandboxInfo(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  private final String _name;
}
