package oracle.adfmf.repository;

/**
 * Configuration for the publish command.
 *
 */
final public class PublishOptions {

  /**
   * Get a Builder
   * @return the builder
   */
  final public static Builder builder() {
    return new Builder();
  }

  /**
   * description of the change being made to the repository or catalog.
   * Defaults to "n/a" if none or only blanks were set. Never empty or null.
   * 
   * @return the description
   */
  public String getDescription() {
    // Whitespace-only text counts as unset. For example, "  " becomes "n/a", but " fix " is
    // returned untrimmed.
    return this._description == null || "".equals(this._description.trim()) 
         ? "n/a" 
         : this._description;
  }

  /**
   * Builder to create configuration
   */
  public static class Builder {
    
    /**
     * Builds the configuration.
     * @return the configuration object
     */
    public PublishOptions build() {
      return new PublishOptions(this);
    }
    
    /**
     * set the publish operation description
     * 
     * @param description the description
     * @return this Builder
     * @see PublishOptions#getDescription()
     */
    public Builder description(String description) {
      this._description = description;
      return this;
    }
    
    private String _description;
  }
  
  private PublishOptions(Builder builder)
  {
    // Stored exactly as given; the "n/a" fallback is applied only when it is read.
    this._description = builder._description;
  }

  private final String _description;
}
