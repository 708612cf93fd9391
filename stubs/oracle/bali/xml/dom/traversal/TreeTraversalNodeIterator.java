// Stand-in for the XML library's node iterator, handing on to the JDK's DOM traversal.
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Iterates the nodes below the root in document order, showing those that getWhatToShow selects.
 */
public class TreeTraversalNodeIterator
{
  public TreeTraversalNodeIterator(DocumentTreeTraversal traversal, Node root)
  {
    _root = root;
  }

  /**
   * The NodeFilter.SHOW_* flags of the nodes to show; all by default.
   */
  public int getWhatToShow()
  {
    return NodeFilter.SHOW_ALL;
  }

  /**
   * The next node, or null at the end.
   */
  public Node nextNode()
  {
    if (_iterator == null)
    {
      Document document = _root instanceof Document ? (Document) _root : _root.getOwnerDocument();
      _iterator = ((DocumentTraversal) document).createNodeIterator(_root, getWhatToShow(), null, true);
    }

    return _iterator.nextNode();
  }

  private final Node _root;
  private NodeIterator _iterator;
}
