// Stand-in for the store's session options.
package oracle.mds.core;

import java.util.Locale;

import oracle.mds.config.CustConfig;
import oracle.mds.versioning.VersionContext;

public class SessionOptions
{
  public SessionOptions(IsolationLevel isolationLevel, Locale locale, CustConfig custConfig)
  {
    this(isolationLevel, locale, custConfig, null, null, CustomizationPolicy.NONE);
  }

  public SessionOptions(IsolationLevel isolationLevel, Locale locale, CustConfig custConfig,
                        VersionContext versionContext, Object subject, CustomizationPolicy policy)
  {
    _isolationLevel = isolationLevel;
    _locale = locale;
    _custConfig = custConfig;
    _versionContext = versionContext;
    _policy = policy;
  }

  /**
   * The options of a new context's session: mainline, no customization.
   */
  public static SessionOptions __defaultOptions()
  {
    return new SessionOptions(IsolationLevel.READ_COMMITTED, Locale.getDefault(), new CustConfig());
  }

  public IsolationLevel getIsolationLevel()
  {
    return _isolationLevel;
  }

  public Locale getLocale()
  {
    return _locale;
  }

  public CustConfig getCustConfig()
  {
    return _custConfig;
  }

  public VersionContext getVersionContext()
  {
    return _versionContext;
  }

  public CustomizationPolicy getCustomizationPolicy()
  {
    return _policy;
  }

  @Override
  public String toString()
  {
    return "SessionOptions[" + _isolationLevel + ", " + _locale + ", " + _versionContext + "]";
  }

  private final IsolationLevel _isolationLevel;
  private final Locale _locale;
  private final CustConfig _custConfig;
  private final VersionContext _versionContext;
  private final CustomizationPolicy _policy;
}
