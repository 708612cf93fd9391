/*
 * Reads and edits a connections XML document kept in a content repository, where each Reference
 * element under the root is identified by its name attribute. Reads walk a fixed path, either
 * Reference to Factory or Reference to RefAddresses, XmlRefAddr, Contents and urlconnection, and
 * return null as soon as any step is absent. Writes walk the same path, create each missing
 * element, seed new ones with default attributes through the protected init methods, set the one
 * requested attribute and then save the whole document. addConnectionReference and
 * getDescribeUrlValue are thin wrappers over these two path walkers.
 */
package oracle.adfmf.repository.util;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmfinternal.repository.util.AbstractXmlResource;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Element;

/**
 * Manages connections.xml resource information
 */
public class ConnectionsResource extends AbstractXmlResource {

  /**
   * Only the root element name is built in this namespace; every child element and attribute name
   * declared below uses a null namespace.
   */
  public static final String CONNECTIONS_NAMESPACE = "http://xmlns.oracle.com/adf/jndi";

  /**
   * Create the ConnectionsResource
   *
   * @param cr content repository
   * @param connectionsResourcePath connections file inside the
   *                                content repository
   * @return ConnectionsResource created with namespace and created document.
   * @throws Exception
   */
  public static ConnectionsResource create(final ContentRepository cr,
                                               final String connectionsResourcePath)
    throws Exception {
    // Creation goes through this method because the constructor is private; the constructor hands
    // the root element name, the namespace and the path to the base class.
    return new ConnectionsResource(cr,
                                       connectionsResourcePath);
  }

  /**
   * Add a connection reference for the given name
   * @param referenceName
   * @param urlValue
   * @return this ConnectionsResource
   * @throws Exception
   */
  public ConnectionsResource addConnectionReference(final String referenceName,
                                                    final String urlValue)
    throws Exception {
    // Each setAttributeValue call saves the document, so this method saves twice. For a new
    // reference, initFactory has already written this same className, and this call rewrites it;
    // for an existing Factory, any other className is overwritten.
    setAttributeValue(referenceName,
                      ELEM_FACTORY,
                      ATTR_CLASS_NAME,
                      ConnectionsResource.DEFAULT_CONNECTIONS_FACTORY_CLASS);
    setAttributeValue(referenceName,
                      ELEM_URL_CONNECTION,
                      ATTR_URL,
                      urlValue);
    return this;
  }

  /**
   * Get the Reference element with the matching name.
   * @param referenceName
   * @return the Reference element matching the given name or null
   */
  public Element getReference(final String referenceName) {
    // Only direct children of the root are searched, matched on the name attribute, so this lookup
    // depends on initReference having written that attribute.
    return getElement(getRootElement(),
                      ELEM_REFERENCE,
                      ATTR_NAME,
                      referenceName);
  }

  /**
   * Get the attribute value of the given element within the named Reference.
   * @param referenceName
   * @param elementName
   * @param attrName
   * @return the attribute value or null
   */
  public String getAttributeValue(final String referenceName,
                                  QualifiedName elementName,
                                  QualifiedName attrName) {
    // With no matching Reference, the method falls through to the final return null and does not
    // create anything.
    Element referenceNode = getReference(referenceName);
    if (referenceNode != null) {
      // Only these four element names can be targeted; RefAddresses and Contents are intermediate
      // steps only, and any other name returns null.
      if (ELEM_REFERENCE.equals(elementName)) {
        return getAttributeValue(referenceNode,
                                 attrName);
      } else if (ELEM_FACTORY.equals(elementName)) {
        Element factoryNode = getElement(referenceNode,
                                         ELEM_FACTORY);
        if (factoryNode == null) {
          return null;
        }
        return getAttributeValue(factoryNode,
                                 attrName);
      } else if (ELEM_XML_REF_ADDR.equals(elementName)) {
        // XmlRefAddr is reached only through RefAddresses; an XmlRefAddr placed directly under
        // Reference is not found.
        Element refAddressesNode = getElement(referenceNode,
                                              ELEM_REF_ADDRESSES);
        if (refAddressesNode == null) {
          return null;
        }
        Element xmlRefAddrNode = getElement(refAddressesNode,
                                            ELEM_XML_REF_ADDR);
        if (xmlRefAddrNode == null) {
          return null;
        }
        return getAttributeValue(xmlRefAddrNode,
                                 attrName);
      } else if (ELEM_URL_CONNECTION.equals(elementName)) {
        // The urlconnection path repeats the XmlRefAddr walk and then goes two levels deeper. A
        // null check at each level keeps a partial structure from throwing.
        Element refAddressesNode = getElement(referenceNode,
                                              ELEM_REF_ADDRESSES);
        if (refAddressesNode == null) {
          return null;
        }
        Element xmlRefAddrNode = getElement(refAddressesNode,
                                            ELEM_XML_REF_ADDR);
        if (xmlRefAddrNode == null) {
          return null;
        }
        Element contentsNode = getElement(xmlRefAddrNode,
                                          ELEM_CONTENTS);
        if (contentsNode == null) {
          return null;
        }
        Element urlConnectionNode = getElement(contentsNode,
                                               ELEM_URL_CONNECTION);
        if (urlConnectionNode == null) {
          return null;
        }
        return getAttributeValue(urlConnectionNode,
                                 attrName);
      }
    }
    // Reached when the Reference is missing or elementName matches none of the branches.
    return null;
  }

  /**
   * Sets the attribute value on the given element within the named Reference.
   *
   * Missing elements along the path are created with addElement.
   */
  public ConnectionsResource setAttributeValue(final String referenceName,
                                               QualifiedName elementName,
                                               QualifiedName attrName,
                                               String attrValue) throws Exception {
    // The Reference is created before elementName is checked. With an unrecognized elementName,
    // the new Reference is added to the in-memory document, but this method does not save it.
    Element referenceNode = getReference(referenceName);
    if (referenceNode == null) {
      referenceNode = addElement(getRootElement(),
                                 ELEM_REFERENCE);
      // Writing the name attribute here lets the next getReference call find this element instead
      // of adding a duplicate.
      initReference(referenceNode,
                    referenceName);
    }
    if (ELEM_REFERENCE.equals(elementName)) {
      setAttributeValue(referenceNode,
                        attrName,
                        attrValue);
      // Each branch saves right after its own write, so one call results in a single save after
      // any intermediate elements are created.
      getXmlResource().saveDocument();
    } else if (ELEM_FACTORY.equals(elementName)) {
      Element factoryNode = getElement(referenceNode,
                                          ELEM_FACTORY);
      if (factoryNode == null) {
        factoryNode = addElement(referenceNode,
                                 ELEM_FACTORY);
        // The default className is written before attrName is set, so a call that sets className
        // itself replaces the default.
        initFactory(factoryNode);
      }
      setAttributeValue(factoryNode,
                        attrName,
                        attrValue);
      getXmlResource().saveDocument();
    } else if (ELEM_XML_REF_ADDR.equals(elementName)) {
      Element refAddressesNode = getElement(referenceNode,
                                            ELEM_REF_ADDRESSES);
      if (refAddressesNode == null) {
        // RefAddresses gets no init call; it carries no attributes of its own.
        refAddressesNode = addElement(referenceNode,
                                      ELEM_REF_ADDRESSES);
      }
      Element xmlRefAddrNode = getElement(refAddressesNode,
                                          ELEM_XML_REF_ADDR);
      if (xmlRefAddrNode == null) {
        xmlRefAddrNode = addElement(refAddressesNode,
                                    ELEM_XML_REF_ADDR);
        // A new XmlRefAddr gets addrType equal to the reference name. An existing XmlRefAddr keeps
        // its addrType even if the name differs.
        initXmlRefAddr(xmlRefAddrNode,
                       referenceName);
      }
      setAttributeValue(xmlRefAddrNode,
                        attrName,
                        attrValue);
      getXmlResource().saveDocument();
    } else if (ELEM_URL_CONNECTION.equals(elementName)) {
      Element refAddressesNode = getElement(referenceNode,
                                            ELEM_REF_ADDRESSES);
      if (refAddressesNode == null) {
        refAddressesNode = addElement(referenceNode,
                                      ELEM_REF_ADDRESSES);
      }
      Element xmlRefAddrNode = getElement(refAddressesNode,
                                          ELEM_XML_REF_ADDR);
      if (xmlRefAddrNode == null) {
        xmlRefAddrNode = addElement(refAddressesNode,
                                    ELEM_XML_REF_ADDR);
        initXmlRefAddr(xmlRefAddrNode,
                       referenceName);
      }
      Element contentsNode = getElement(xmlRefAddrNode,
                                        ELEM_CONTENTS);
      if (contentsNode == null) {
        // Like RefAddresses, Contents is created bare.
        contentsNode = addElement(xmlRefAddrNode,
                                  ELEM_CONTENTS);
      }
      Element urlConnectionNode = getElement(contentsNode,
                                             ELEM_URL_CONNECTION);
      if (urlConnectionNode == null) {
        urlConnectionNode = addElement(contentsNode,
                                       ELEM_URL_CONNECTION);
        // The new urlconnection gets name equal to referenceName before the requested attribute is
        // set; setting name through this call overwrites it.
        initUrlConnection(urlConnectionNode,
                          referenceName);
      }
      setAttributeValue(urlConnectionNode,
                        attrName,
                        attrValue);
      getXmlResource().saveDocument();
    }
    return this;
  }

  /**
   * Get the URL value of the class describe service
   * @param connectionName
   * @return String with URL value of describe service or null
   * @throws Exception
   */
  public String getDescribeUrlValue(final String connectionName) throws Exception {
    // Returns null when the connection or any element on the path down to urlconnection is
    // missing, or when url is unset.
    return getAttributeValue(connectionName,
                             ELEM_URL_CONNECTION,
                             ATTR_URL);
  }
  
  /**
   * Initializes the Reference node
   * @param reference
   * @param referenceName
   */
  protected void initReference(final Element reference, final String referenceName) {
    // The init methods are protected, so a subclass can seed different defaults; setAttributeValue
    // calls them only when it has just created the element.
    setAttributeValue(reference, ATTR_NAME, referenceName);
    setAttributeValue(reference, ATTR_CLASS_NAME, DEFAULT_CONNECTIONS_CLASS_NAME);
  }

  /**
   * Initializes the Factory node
   * @param factory
   */
  protected void initFactory(final Element factory) {
    setAttributeValue(factory, ATTR_CLASS_NAME, DEFAULT_CONNECTIONS_FACTORY_CLASS);
  }

  /**
   * Initializes the XmlRefAddr node
   */
  protected void initXmlRefAddr(final Element xmlRefAddr, final String referenceName) {
    setAttributeValue(xmlRefAddr, ATTR_ADDR_TYPE, referenceName);
  }

  /**
   * Initializes the UrlConnection node
   */
  protected void initUrlConnection(final Element urlConnection, final String referenceName) {
    setAttributeValue(urlConnection, ATTR_NAME, referenceName);
  }

  /**
   * The base class receives the root element name and the namespace, which it uses for the
   * document at resourcePath.
   */
  private ConnectionsResource(final ContentRepository contentRepository, final String resourcePath)
    throws Exception {
    super(contentRepository,
          CONNECTIONS_ROOT_ELEM_NAME,
          CONNECTIONS_NAMESPACE,
          resourcePath);
  }

  /**
   * References root element
   */
  public static final QualifiedName CONNECTIONS_ROOT_ELEM_NAME =
    QualifiedName.getQualifiedName(CONNECTIONS_NAMESPACE,
                                   "References");
  /**
   * Reference element
   */
  public static final QualifiedName ELEM_REFERENCE =
    QualifiedName.getQualifiedName(null,
                                   "Reference");
  /**
   * name attribute
   */
  public static final QualifiedName ATTR_NAME =
    QualifiedName.getQualifiedName(null,
                                   "name");
  /**
   * className attribute
   */
  public static final QualifiedName ATTR_CLASS_NAME =
    QualifiedName.getQualifiedName(null,
                                   "className");
  /**
   * Factory element
   */
  public static final QualifiedName ELEM_FACTORY =
    QualifiedName.getQualifiedName(null,
                                   "Factory");
  /**
   * RefAddresses element
   */
  public static final QualifiedName ELEM_REF_ADDRESSES =
    QualifiedName.getQualifiedName(null,
                                   "RefAddresses");
  /**
   * XmlRefAddr element
   */
  public static final QualifiedName ELEM_XML_REF_ADDR =
    QualifiedName.getQualifiedName(null,
                                   "XmlRefAddr");
  /**
   * addrType attribute
   */
  public static final QualifiedName ATTR_ADDR_TYPE =
    QualifiedName.getQualifiedName(null,
                                   "addrType");
  /**
   * Contents element
   */
  public static final QualifiedName ELEM_CONTENTS =
    QualifiedName.getQualifiedName(null,
                                   "Contents");
  /**
   * urlconnection element
   */
  public static final QualifiedName ELEM_URL_CONNECTION =
    QualifiedName.getQualifiedName(null,
                                   "urlconnection");
  /**
   * url attribute
   */
  public static final QualifiedName ATTR_URL =
    QualifiedName.getQualifiedName(null,
                                   "url");
  /**
   * Default connections file name
   */
  public static final String DEFAULT_CONNECTIONS_FILE = "/adf/META-INF/connections.xml";
  /**
   * Default connection class name
   */
  public static final String DEFAULT_CONNECTIONS_CLASS_NAME =
    "oracle.adf.model.connection.url.HttpURLConnection";
  /**
   * Default connection factory class name
   */
  public static final String DEFAULT_CONNECTIONS_FACTORY_CLASS =
    "oracle.adf.model.connection.url.URLConnectionFactory";
}
