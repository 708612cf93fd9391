// Stand-in for the controller's task flow id: a document name and the flow's local id.
package oracle.adf.controller;

public final class TaskFlowId
{
  public TaskFlowId(String documentName, String localTaskFlowId)
  {
    _documentName = documentName;
    _localTaskFlowId = localTaskFlowId;
  }

  public String getDocumentName()
  {
    return _documentName;
  }

  public String getLocalTaskFlowId()
  {
    return _localTaskFlowId;
  }

  private final String _documentName;
  private final String _localTaskFlowId;
}
