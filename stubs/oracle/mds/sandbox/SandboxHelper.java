// Stand-in for the store's sandbox helper: sandboxes are the folders below the store's sandboxes folder.
package oracle.mds.sandbox;

import java.util.ArrayList;
import java.util.List;

import oracle.mds.core.MDSInstance;
import oracle.mds.naming.NamePattern;
import oracle.mds.naming.Namespace;
import oracle.mds.versioning.VersionContext;

public class SandboxHelper
{
  public static SandboxHelper get(MDSInstance instance)
  {
    return new SandboxHelper(instance);
  }

  /**
   * The sandbox a version context enters, or null.
   */
  public static SandboxUsage getSandboxUsage(VersionContext context)
  {
    return context == null ? null : context.__sandboxUsage();
  }

  /**
   * The sandboxes whose name matches the pattern ('%' = any run of characters).
   */
  public List<SandboxInfo> listSandboxes(String pattern, Namespace namespace)
  {
    NamePattern namePattern = NamePattern.create(pattern);
    List<SandboxInfo> sandboxes = new ArrayList<SandboxInfo>();
    for (String name : _instance.__sandboxes())
    {
      if (namePattern.__matches(name))
        sandboxes.add(new SandboxInfo(name));
    }
    return sandboxes;
  }

  private SandboxHelper(MDSInstance instance)
  {
    _instance = instance;
  }

  private final MDSInstance _instance;
}
