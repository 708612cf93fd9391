// Stand-in for the store's metadata store: the store folder.
package oracle.mds.persistence;

import oracle.mds.core.MDSInstance;

public class MetadataStore
{
  public MetadataStore(MDSInstance instance)
  {
    _instance = instance;
  }

  public MetadataStoreCommunicator getMetadataStoreCommunicator()
  {
    return new MetadataStoreCommunicator(_instance);
  }

  private final MDSInstance _instance;
}
