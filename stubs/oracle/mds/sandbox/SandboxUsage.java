// Stand-in for the use of a sandbox by a version context.
package oracle.mds.sandbox;

public class SandboxUsage
{
  public SandboxUsage(String sandboxName)
  {
    _sandboxName = sandboxName;
  }

  public String getSandboxName()
  {
    return _sandboxName;
  }

  @Override
  public String toString()
  {
    return _sandboxName;
  }

  private final String _sandboxName;
}
