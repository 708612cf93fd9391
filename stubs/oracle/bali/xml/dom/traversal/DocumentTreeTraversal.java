// Stand-in for the XML library's document traversal: walks the whole tree of a document.
package oracle.bali.xml.dom.traversal;

public final class DocumentTreeTraversal
{
  public static final DocumentTreeTraversal INSTANCE = new DocumentTreeTraversal();

  private DocumentTreeTraversal()
  {
  }
}
