// Stand-in for the use of a label by a version context.
package oracle.mds.versioning;

import oracle.mds.naming.Namespace;

public class LabelUsage
{
  public LabelUsage(String labelName, Namespace[] namespaces)
  {
    _labelName = labelName;
  }

  String __labelName()
  {
    return _labelName;
  }

  private final String _labelName;
}
