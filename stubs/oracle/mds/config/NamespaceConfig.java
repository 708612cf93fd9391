// Stand-in for the store's namespace configuration.
package oracle.mds.config;

import oracle.mds.core.MDSInstance;
import oracle.mds.persistence.MetadataStore;

public class NamespaceConfig
{
  NamespaceConfig(MDSInstance instance)
  {
    _instance = instance;
  }

  public MetadataStore getMetadataStore()
  {
    return new MetadataStore(_instance);
  }

  private final MDSInstance _instance;
}
