/*
 * Immutable value pairing an MDS version label with its description, application version,
 * compatibility expression, customization version and timestamp, all set once by the constructor.
 * Equality and hashing use only the label and timestamp, so two versions differing just in
 * description compare equal.
 */
package oracle.adfmfinternal.repository.mds;

import oracle.mds.versioning.Label;

/**
 * MDS-based content repository version.
 */
class MdsContentVersion
{
  String getDescription()
  {
    return _description;
  }

  long getTimestamp()
  {
    return _timestamp;
  }

  String getApplicationVersion()
  {
    return _applicationVersion;
  }
  
  String getVersionCompatibilityExpression()
  {
    return _versionCompatibilityExpression;
  }

  String getCustomizationVersion()
  {
    return _custVersion;
  }
  
  MdsContentVersion(Label mdsLabel, String description, String applicationVersion,
    String versionCompatibilityExpression, String custVersion, long timestamp)
  {
    _description = description;
    _timestamp = timestamp;
    _mdsLabel = mdsLabel;
    _applicationVersion = applicationVersion;
    _versionCompatibilityExpression = versionCompatibilityExpression;
    _custVersion = custVersion;
  }

  Label getLabel()
  {
    return _mdsLabel;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other == null || !(other instanceof MdsContentVersion))
      return false;

    MdsContentVersion o = (MdsContentVersion)other;
    return o._timestamp == _timestamp && o._mdsLabel.equals(_mdsLabel);
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit timestamp into an int by XORing its high and low halves (for example
    // 0x1_00000005 gives 1 ^ 5 = 4), then adds the label hash times 31, matching the fields equals
    // compares.
    return ((int)(_timestamp ^ (_timestamp >>> 32))) + 
      (_mdsLabel.hashCode() * 31);
  }
  
  private final Label _mdsLabel;
  private final String _description;
  private final long _timestamp;
  private final String _applicationVersion;
  private final String _versionCompatibilityExpression;
  private final String _custVersion;
}
