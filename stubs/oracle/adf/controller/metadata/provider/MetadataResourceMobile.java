// Stand-in for the controller's page flow document.
package oracle.adf.controller.metadata.provider;

import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class MetadataResourceMobile
{
  public MetadataResourceMobile(Document document)
  {
    _document = document;
  }

  /**
   * The task-flow-definition with that id, or null.
   */
  public TaskFlowDefinitionMobile getMutableMobileTaskFlowDefinition(String localTaskFlowId)
  {
    // An element without an id gives an empty string from getAttribute, so a null id never
    // matches.
    NodeList definitions = _document.getElementsByTagNameNS("*", "task-flow-definition");
    for (int i = 0; i < definitions.getLength(); i++)
    {
      Element definition = (Element) definitions.item(i);
      if (definition.getAttribute("id").equals(localTaskFlowId))
        return new TaskFlowDefinitionMobile(definition);
    }
    return null;
  }

  private final Document _document;
}
