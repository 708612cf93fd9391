// Stand-in for the store's document change listener.
package oracle.mds.notifications;

import oracle.mds.core.MDSInstance;

public interface MOChangeListener
{
  void metadataObjectChanged(MOChangeEvent event, MDSInstance instance);
}
