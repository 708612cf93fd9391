// Stand-in for the controller's task flow definition: its element in the page flow document.
package oracle.adf.controller.metadata.model;

import org.w3c.dom.Element;

public final class TaskFlowDefinitionMobile
{
  public TaskFlowDefinitionMobile(Element element)
  {
    _element = element;
  }

  private final Element _element;
}
