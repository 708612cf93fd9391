// Stand-in for the controller's parsing configuration and its builder.
package oracle.adf.controller.metadata.provider;

public final class ParsingConfigImpl
  implements ParsingConfig
{
  public String getResourceName()
  {
    return _resourceName;
  }

  public static final class Builder
  {
    public Builder resourceName(String resourceName)
    {
      _config._resourceName = resourceName;
      return this;
    }

    /**
     * This setter and the next four ignore their argument in this stub; only the resource name
     * reaches the built config.
     */
    public Builder pickUpNewResources(boolean pickUp)
    {
      return this;
    }

    public Builder skipIntegrityValidation(boolean skip)
    {
      return this;
    }

    public Builder useCustomizations(boolean use)
    {
      return this;
    }

    public Builder mutable(boolean mutable)
    {
      return this;
    }

    public Builder mobile(boolean mobile)
    {
      return this;
    }

    public ParsingConfig build()
    {
      return _config;
    }

    private final ParsingConfigImpl _config = new ParsingConfigImpl();
  }

  private String _resourceName;
}
