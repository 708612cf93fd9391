// Stand-in for the controller's metadata service: page flow documents read through the current store session.
package oracle.adf.controller.metadata;

import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.share.ADFContext;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataNotFoundException;

import org.w3c.dom.Document;

public final class MetadataService
{
  public static MetadataService getInstance()
  {
    return _INSTANCE;
  }

  /**
   * Adds the adfc-mobile-config root element to an empty document.
   */
  public void addAdfcMobileConfig(Document document)
  {
    document.appendChild(document.createElementNS(_CONTROLLER_NS, "adfc-mobile-config"));
  }

  /**
   * The document named by the configuration's resource name, or null when it is missing.
   */
  public MetadataResourceMobile getMobileMutableMetadataResource(ParsingConfig config)
  {
    MDSSession session = (MDSSession) ADFContext.getCurrent().getMDSSessionAsObject();
    try
    {
      return new MetadataResourceMobile(session.getMutableMO(MOReference.create(config.getResourceName())).getDocument());
    }
    catch (MetadataNotFoundException e)
    {
      return null;
    }
  }

  private MetadataService()
  {
  }

  private static final MetadataService _INSTANCE = new MetadataService();
  private static final String _CONTROLLER_NS = "http://xmlns.oracle.com/adf/controller";
}
