// Stand-in for the store's sandbox change listener.
package oracle.mds.notifications.sandbox;

import oracle.mds.core.MDSInstance;

public interface SandboxChangeListener
{
  void sandboxChanged(SandboxChangeEvent event, MDSInstance instance);
}
