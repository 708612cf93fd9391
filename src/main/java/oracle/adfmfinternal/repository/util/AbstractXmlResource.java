package oracle.adfmfinternal.repository.util;

import javax.xml.XMLConstants;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Resource;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML resource of a content repository, loaded when it exists and created otherwise, with
 * helpers that find and add child elements and attributes by qualified name.
 */
public class AbstractXmlResource
{
  /**
   * @param contentRepository the repository holding the resource
   * @param rootElementName the name of the root element
   * @param namespace the namespace the root element is created in
   * @param resourcePath the path of the resource within the repository
   */
  protected AbstractXmlResource(ContentRepository contentRepository, QualifiedName rootElementName,
                                String namespace, String resourcePath)
    throws Exception
  {
    _contentRepository = contentRepository;
    _rootElementName = rootElementName;
    _namespace = namespace;
    _resourcePath = resourcePath;
    // Fetched once here; getXmlResource may later swap it for the saved copy.
    _resource = contentRepository.getOrCreateResource(resourcePath);
  }

  public ContentRepository getContentRepository()
  {
    return _contentRepository;
  }

  /**
   * The resource. A new resource is no longer new once it has been saved, so it is then looked up
   * again; within one store session that lookup holds the same document.
   */
  public Resource getXmlResource()
  {
    if (_resource.isNew())
    {
      // A null lookup means the resource is not saved yet, so the new one is kept.
      Resource saved = _contentRepository.getResource(_resourcePath);
      if (saved != null)
        _resource = saved;
    }
    return _resource;
  }

  public Document getDocument()
    throws Exception
  {
    return getXmlResource().getDocument();
  }

  /**
   * Saves the document in the repository.
   */
  public void save()
    throws Exception
  {
    getXmlResource().saveDocument();
  }

  /**
   * The root element, created with its namespace when the document has none yet.
   */
  protected Element getRootElement()
  {
    Document document;
    try
    {
      // getDocument declares Exception; it is wrapped unchecked so the element helpers need no
      // throws clause.
      document = getXmlResource().getDocument();
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Could not load " + _resourcePath, e);
    }

    Element root = document.getDocumentElement();
    if (root == null)
    {
      // The root takes the constructor's namespace and only the local name of the qualified name;
      // that name's own namespace is not used.
      root = document.createElementNS(_namespace, _rootElementName.getName());
      document.appendChild(root);
    }

    return root;
  }

  /**
   * The first child element of the parent with the given name, or null.
   */
  protected Element getElement(Element parent, QualifiedName elementName)
  {
    return getElement(parent, elementName, null, null);
  }

  /**
   * The first child element of the parent with the given name whose attribute has the given
   * value, or null. A null attribute name matches any element of that name.
   */
  protected Element getElement(Element parent, QualifiedName elementName, QualifiedName attributeName,
                               String attributeValue)
  {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Only direct element children are checked. With an attribute name, attributeValue must be
      // non-null; a missing attribute gives null and no match.
      if (child.getNodeType() == Node.ELEMENT_NODE && _matches(child, elementName) &&
          (attributeName == null || attributeValue.equals(getAttributeValue((Element) child, attributeName))))
      {
        return (Element) child;
      }
    }

    return null;
  }

  /**
   * Appends a new child element with the given name to the parent.
   */
  protected Element addElement(Element parent, QualifiedName elementName)
  {
    Element element =
      parent.getOwnerDocument().createElementNS(elementName.getNamespace(), elementName.getName());
    // Appended last, after any existing children of the same name.
    parent.appendChild(element);
    return element;
  }

  /**
   * The attribute's value, or null when the element has no such attribute.
   */
  protected String getAttributeValue(Element element, QualifiedName attributeName)
  {
    String namespace = attributeName.getNamespace();
    // Checked first, because DOM getAttributeNS returns an empty string for a missing attribute;
    // null keeps the two cases apart.
    if (!element.hasAttributeNS(namespace, attributeName.getName()))
      return null;

    return element.getAttributeNS(namespace, attributeName.getName());
  }

  protected void setAttributeValue(Element element, QualifiedName attributeName, String value)
  {
    String namespace = attributeName.getNamespace();
    String name = attributeName.getName();

    // Attributes of the XML namespace, such as xml:id, must carry its reserved prefix.
    if (XMLConstants.XML_NS_URI.equals(namespace))
      name = XMLConstants.XML_NS_PREFIX + ":" + name;

    element.setAttributeNS(namespace, name, value);
  }

  private static boolean _matches(Node node, QualifiedName name)
  {
    String namespace = name.getNamespace();
    String nodeNamespace = node.getNamespaceURI();

    // Matches local name and namespace URI, never the prefix; a null namespace matches only
    // elements in no namespace.
    return name.getName().equals(node.getLocalName()) &&
           (namespace == null ? nodeNamespace == null : namespace.equals(nodeNamespace));
  }

  private final ContentRepository _contentRepository;
  private final QualifiedName _rootElementName;
  private final String _namespace;
  private final String _resourcePath;
  private Resource _resource;
}
