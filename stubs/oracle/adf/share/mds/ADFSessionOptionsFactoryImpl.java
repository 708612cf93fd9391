// Stand-in for the framework's session options factory: keeps the sandbox of the context's sessions.
package oracle.adf.share.mds;

import oracle.adf.share.ADFContext;

public final class ADFSessionOptionsFactoryImpl
{
  /**
   * The sandbox the current context's next session enters; null for mainline.
   */
  public static void setSandboxNameInSession(String sandboxName)
  {
    ADFContext.getCurrent().__setSandbox(sandboxName, false);
  }

  private ADFSessionOptionsFactoryImpl()
  {
  }
}
