// Stand-in for the framework's configuration helpers.
package oracle.adf.share.config;

import oracle.adf.share.ADFContext;
import oracle.adf.share.mds.SessionOptionsFactory;

public final class ConfigUtils
{
  /**
   * The options of the context's next store session pass through the factory.
   */
  public static void setSessionOptionsFactory(ADFContext context, SessionOptionsFactory factory)
  {
    context.__setSessionOptionsFactory(factory);
  }

  private ConfigUtils()
  {
  }
}
