package oracle.adfmf.repository;

/**
 * Representation of the version label info of a published version label.
 * 
 * In general version labels should be considered immutable once published.
 * {@code VersionLabelInfo} becomes immutable upon publish.
 */
public abstract class VersionLabelInfo {

  /**
   * Returns the version label.
   * 
   * @return the version label
   */
  abstract public String getVersionLabel();

  /**
   * Returns the mobile application version for this version label. This is
   * either explicitly entered during publish or in some cases is introspected
   * based on the current version labels.
   * 
   * @return the mobile application version for this version label
   */
  abstract public String getApplicationVersion();

  /**
   * Returns the mobile application version expression encoded in this version
   * label that may be used during import to determine compatibility.
   * 
   * @return the mobile application version expression encoded in this version
   *         label
   */
  abstract public String getVersionCompatibilityExpression();

  /**
   * Returns the customization version, if one exists for this version label.
   * 
   * @return the customization version, if one exists for this version label
   */
  abstract public String getCustomizationVersion();

  /**
   * Returns the description of this version label entered at publish time.
   * 
   * @return the description of this version label entered at publish time
   */
  abstract public String getDescription();

  /**
   * Returns the timestamp in milliseconds from epoch at which this version label
   * was created.
   * 
   * @return the timestamp when this version label was created
   */
  abstract public long getTimestamp();
}
