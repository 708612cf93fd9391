// Stand-in for the store's persistence transaction: writes through its session.
package oracle.mds.persistence;

import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataExistsException;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.naming.DocumentName;

import org.w3c.dom.Document;

public class PTransaction
{
  public PTransaction(MDSSession session)
  {
    _session = session;
  }

  public void createDocument(DocumentName name, Document document)
    throws DocumentExistsException
  {
    try
    {
      _session.createMetadataObject(name.getAbsoluteName(), document);
    }
    catch (MetadataExistsException e)
    {
      throw new DocumentExistsException(e.getMessage());
    }
  }

  /**
   * Replaces the content of the document with the given one.
   */
  public void saveDocument(PDocument pDocument, boolean overwrite, Document document)
    throws MetadataNotFoundException
  {
    Document existing =
      _session.getMutableMO(MOReference.create(pDocument.__getName().getAbsoluteName())).getDocument();
    existing.replaceChild(existing.importNode(document.getDocumentElement(), true), existing.getDocumentElement());
  }

  private final MDSSession _session;
}
