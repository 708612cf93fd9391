// Stand-in for the store's change signalling: rescans the store folder.
package oracle.mds.persistence;

import oracle.mds.core.MDSInstance;

public class MetadataStoreCommunicator
{
  MetadataStoreCommunicator(MDSInstance instance)
  {
    _instance = instance;
  }

  /**
   * Picks up changes made to the store folder by another process and tells the listeners.
   */
  public void signalChanges()
  {
    _instance.__signalChanges();
  }

  private final MDSInstance _instance;
}
