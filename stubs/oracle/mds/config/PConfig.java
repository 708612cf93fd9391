// Stand-in for the store's persistence configuration: one namespace configuration over the store folder.
package oracle.mds.config;

import java.util.Collections;
import java.util.List;

import oracle.mds.core.MDSInstance;

public class PConfig
{
  public PConfig(MDSInstance instance)
  {
    _instance = instance;
  }

  public List<NamespaceConfig> getNamespaceConfig()
  {
    return Collections.singletonList(new NamespaceConfig(_instance));
  }

  public List<NamespaceConfig> getDefaultNamespaceConfig()
  {
    return Collections.emptyList();
  }

  private final MDSInstance _instance;
}
