// Stand-in for the store's version context: the label or the sandbox a session reads.
package oracle.mds.versioning;

import oracle.mds.sandbox.SandboxUsage;

public class VersionContext
{
  public VersionContext(String labelName, SandboxUsage sandboxUsage)
  {
    _labelName = labelName;
    _sandboxUsage = sandboxUsage;
  }

  public String __labelName()
  {
    return _labelName;
  }

  public SandboxUsage __sandboxUsage()
  {
    return _sandboxUsage;
  }

  @Override
  public String toString()
  {
    return "VersionContext[label=" + _labelName + ", sandbox=" + _sandboxUsage + "]";
  }

  private final String _labelName;
  private final SandboxUsage _sandboxUsage;
}
