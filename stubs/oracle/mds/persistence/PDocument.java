// Stand-in for the store's persisted document handle.
package oracle.mds.persistence;

import oracle.mds.naming.DocumentName;

public class PDocument
{
  PDocument(DocumentName name)
  {
    _name = name;
  }

  DocumentName __getName()
  {
    return _name;
  }

  private final DocumentName _name;
}
