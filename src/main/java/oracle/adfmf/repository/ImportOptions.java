package oracle.adfmf.repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.zip.ZipInputStream;

/**
 * Information needed for importing a project from a source stream to a
 * target. Builder pattern.
 */
final public class ImportOptions {

  /**
   * Get a Builder
   * @return the builder
   */
  final public static Builder builder() {
    return new Builder();
  }
  
  /**
   * Returns the source stream, either as a Zip input stream provided
   * through the API, or as a stream opened from the import location.
   * @return the source stream, or null if no source was set
   * @throws IOException if there is a problem loading the stream.
   */
  public ZipInputStream getSourceStream() throws IOException {
    // With neither source set, null is returned instead of throwing. Callers must check for null
    // before reading.
    if (this._importStream == null && this._importLocation == null)
      return null;

    // A supplied stream takes priority and is returned as the same instance every time, so
    // repeated calls share its read position.
    if (this._importStream != null)
      return this._importStream;

    // the url stream holds the raw archive bytes, so wrap it unless it is already a zip stream
    InputStream locationStream = this._importLocation.toURL().openStream();
    // For a location, each call opens a new stream that the caller owns and must close.
    return locationStream instanceof ZipInputStream
         ? (ZipInputStream) locationStream
         : new ZipInputStream(locationStream);
  }

  /**
   * Simple builder to create instances of {@link ImportOptions}
   */
  public static class Builder {
    
    /**
     * Builds the configuration.
     * @return the configuration object
     */
    public ImportOptions build() {
      // Build copies the current builder fields, so later changes to the builder do not affect
      // options already built.
      return new ImportOptions(this);
    }
    
    /**
     * Sets the location of the MAA Zip archive in a resolvable
     * format.
     * 
     * @param importLocation the zip archive location.
     * @return builder object to allow fluent API.
     * @throws java.lang.IllegalArgumentException Only jar or zip protocols are 
     * supported for import.
     * @throws java.lang.IllegalArgumentException Unrecognized url format.
     */
    public Builder source(URI importLocation) {
      // toURL fails with IllegalArgumentException for a relative URI and with
      // MalformedURLException when no handler exists for the scheme; only the second is wrapped
      // here.
      try {
        String protocol = importLocation.toURL().getProtocol();
        // Only zip and jar URLs are accepted. A file or http URL is rejected even if it points at
        // an archive.
        if (!"zip".equals(protocol) && !"jar".equals(protocol)) {
          throw new IllegalArgumentException("Only jar or zip protocols are supported for import");
        }
      } catch (MalformedURLException mfue) {
        throw new IllegalArgumentException("Unrecognized url format", mfue);
      }
      this._importLocation = importLocation;
      // The two sources are mutually exclusive: setting one clears the other, so the last call
      // wins.
      this._importStream = null;
      return this;
    }

    /**
     * Sets a Zip input stream for the source of this import operation.
     * 
     * @param importStream the input stream for the MAA zip archive
     * @return builder object to allow fluent API.
     */    
    public Builder source(ZipInputStream importStream) {
      this._importStream = importStream;
      // Clears any location set earlier, so getSourceStream returns this stream.
      this._importLocation = null;
      return this;
    }

    /**
     * Indicate whether this import action is expected to change
     * an existing mobile project. An import could also be targeting
     * an empty placeholder and not actually overwriting files.
     *
     * @param mergeOnImport indicates if the import will actually merge
     * resources.
     * 
     * @return builder object to allow fluent API.
     */
    public Builder mergeOnImport(boolean mergeOnImport) {
      this._mergeOnImport = mergeOnImport;
      return this;
    }

    /**
     * Indicate whether this import action is expected to perform
     * topology diffs.
     *
     * @param diffOnImport indicates if the import will actually diff
     * resources.
     * 
     * @return builder object to allow fluent API.
     */
    public Builder diffOnImport(boolean diffOnImport) {
      this._diffOnImport = diffOnImport;
      return this;
    }
    
    /**
     * Set the version compatibility expression to use when publishing
     * to the target mobile project.
     * 
     * @param versionCompatibilityExpression an expression that will determine if
     * the source project and target project can be used together
     * (e.g. &gt;=1.2.0 &lt;2.0.0, ADF 12c MobileApp)
     * @return builder object to allow fluent API.
     */
    public Builder versionCompatibilityExpression(String versionCompatibilityExpression) {
      this._versionCompatibilityExpression = versionCompatibilityExpression;
      return this;
    }

    /**
     * Indicate parameters and behavior of the publish action after successful
     * import. May be null, in which case default publish options are used.
     * @param options for the publish action.
     * @return builder object to allow fluent API.
     */
    public Builder publishOptions(PublishOptions options) {
      this._publishOptions = options;
      return this;
    }

    private URI _importLocation;
    private ZipInputStream _importStream;
    /**
     * Merging and diffing both default to true unless they are turned off explicitly.
     */
    private boolean _mergeOnImport = true;
    private boolean _diffOnImport = true;
    private String _versionCompatibilityExpression;
    private PublishOptions _publishOptions;
  }

  /**
   * Indicate whether this import action is expected to change
   * an existing mobile project. An import could also be targeting
   * an empty placeholder.
   * 
   * @return boolean indicating if the import will actually merge
   * resources.
   */
  public boolean isMergeOnImport() {
    return this._mergeOnImport;
  }

  /**
   * Indicate whether this import action is expected to perform
   * topology diffs.
   * 
   * @return boolean indicating if the import will actually diff
   * resources.
   */  
  public boolean isDiffOnImport() {
    return this._diffOnImport;
  }

  /**
   * Returns the version compatibility expression to use when publishing
   * to the target mobile project.
   * 
   * @return an expression that will determine if the source project and 
   * target project can be used together (e.g. &gt;=1.2.0 &lt;2.0.0, ADF 12c MobileApp)
   */
  public String getVersionCompatibilityExpression() {
    return this._versionCompatibilityExpression;
  }

  /**
  * Indicate parameters and behavior of the publish action after successful
  * import. If none were set, default publish options are returned.
  * @return a publish action. GUARANTEED NOT NULL.
  */
  public PublishOptions getPublishOptions() {
    // A new default instance is built on each call when none was set, so the result is never null
    // but is not always the same object.
    return this._publishOptions != null ? this._publishOptions : PublishOptions.builder().build();
  }

  
  /**
   * The builder's values are copied into final fields, so an ImportOptions never changes after it
   * is built.
   */
  private ImportOptions(Builder builder) {
    this._importStream = builder._importStream;
    this._importLocation = builder._importLocation;
    this._mergeOnImport = builder._mergeOnImport;
    this._diffOnImport = builder._diffOnImport;
    this._versionCompatibilityExpression = builder._versionCompatibilityExpression;
    this._publishOptions = builder._publishOptions;
  } // constructor

  private final URI _importLocation;
  private final ZipInputStream _importStream;
  private final boolean _mergeOnImport;
  private final boolean _diffOnImport;
  private final String _versionCompatibilityExpression;
  private final PublishOptions _publishOptions;
}
