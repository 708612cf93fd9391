// Stand-in for the store's sandbox change notification.
package oracle.mds.notifications.sandbox;

import oracle.mds.sandbox.SandboxChangeType;

public class SandboxChangeEvent
{
  public SandboxChangeEvent(String sandboxName, SandboxChangeType changeType)
  {
    _sandboxName = sandboxName;
    _changeType = changeType;
  }

  public SandboxChangeType getChangeType()
  {
    return _changeType;
  }

  private final String _sandboxName;
  private final SandboxChangeType _changeType;
}
