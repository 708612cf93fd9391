// Stand-in for the XML library's DOM helpers.
package oracle.bali.xml.dom.util;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DomUtils
{
  public static Element createElementNode(Document document, QualifiedName name)
  {
    return document.createElementNS(name.getNamespace(), name.getName());
  }

  /**
   * The attribute's value, or null when the node is no element or has no such attribute.
   */
  public static String getAttributeNS(Node node, String namespace, String localName)
  {
    if (!(node instanceof Element) || !((Element) node).hasAttributeNS(namespace, localName))
      return null;

    return ((Element) node).getAttributeNS(namespace, localName);
  }

  public static void setAttribute(Element element, String namespace, String name, String value)
  {
    element.setAttributeNS(namespace, name, value);
  }

  /**
   * The text of the node's first text child, or null when it has none.
   */
  public static String getTextNodeValue(Node node)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        return child.getNodeValue();
    }

    return null;
  }

  private DomUtils()
  {
  }
}
