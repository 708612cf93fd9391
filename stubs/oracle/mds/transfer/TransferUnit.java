// Stand-in for one document of a store transfer.
package oracle.mds.transfer;

import oracle.mds.naming.DocumentName;

public final class TransferUnit
{
  TransferUnit(String name)
  {
    _name = DocumentName.create(name);
  }

  public DocumentName getDocumentName()
  {
    return _name;
  }

  private final DocumentName _name;
}
