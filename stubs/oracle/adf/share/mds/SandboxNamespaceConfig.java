// Stand-in for the framework's sandbox configuration: puts the sandbox factory in force.
package oracle.adf.share.mds;

import oracle.adf.share.ADFContext;

public final class SandboxNamespaceConfig
{
  /**
   * From now on the current context's sessions enter the sandbox set with
   * ADFSessionOptionsFactoryImpl.setSandboxNameInSession.
   */
  public static void setSandboxFactory()
  {
    ADFContext context = ADFContext.getCurrent();
    context.__setSandbox(context.__getSandboxName(), true);
  }

  private SandboxNamespaceConfig()
  {
  }
}
