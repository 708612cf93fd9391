package oracle.adfmfinternal.repository.mds;

import oracle.adfmf.repository.VersionLabelInfo;

/**
 * MDS-based release label information from MDS version labels.
 */
public final class MdsVersionLabelInfo extends VersionLabelInfo
{
  @Override
  public String getVersionLabel()
  {
    return _versionLabel;
  }

  @Override
  public String getApplicationVersion()
  {
    return _applicationVersion;
  }

  @Override
  public String getVersionCompatibilityExpression()
  {
    return _versionCompatibilityExpression;
  }

  @Override
  public String getCustomizationVersion()
  {
    return _custVersion;
  }

  @Override
  public String getDescription()
  {
    return _description;
  }

  @Override
  public long getTimestamp()
  {
    return _timestamp;
  }
  
  /**
   * Construct a version info for sandboxes
   * @param sandbox   sandbox label name
   * @param timestamp sandbox timestamp. It must correspond to the timestamp of the last update
   * to the provisioned application.
   */
  MdsVersionLabelInfo(String sandbox, String applicationVersion, long timestamp)
  {
    _versionLabel = sandbox;
    _applicationVersion = applicationVersion;
    _versionCompatibilityExpression = null;
    // The customization version for a sandbox is the timestamp as decimal text, matching sandbox
    // catalogs and references.
    _custVersion = "" + timestamp;
    _description = sandbox;
    _timestamp = timestamp;
  }

  MdsVersionLabelInfo(MdsContentVersion version)
  {
    // A version without a label leaves the label null instead of throwing; this is why the field
    // is not final.
    if (version.getLabel() != null)
      _versionLabel = version.getLabel().getName();
    _applicationVersion = version.getApplicationVersion();
    _versionCompatibilityExpression = version.getVersionCompatibilityExpression();
    _custVersion = version.getCustomizationVersion();
    _description = version.getDescription();
    _timestamp = version.getTimestamp();
  }

  private String _versionLabel;
  private final String _applicationVersion;
  private String _versionCompatibilityExpression;
  private final String _custVersion;
  private final String _description;
  private final long _timestamp;
}
