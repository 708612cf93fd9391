// Stand-in for the store's persistence manager.
package oracle.mds.persistence;

import oracle.mds.config.PConfig;
import oracle.mds.core.MDSInstance;
import oracle.mds.naming.DocumentName;

public class PManager
{
  public PManager(MDSInstance instance)
  {
    _instance = instance;
  }

  public PConfig getPConfig()
  {
    return new PConfig(_instance);
  }

  public PDocument getDocument(PContext context, DocumentName name)
  {
    return new PDocument(name);
  }

  private final MDSInstance _instance;
}
