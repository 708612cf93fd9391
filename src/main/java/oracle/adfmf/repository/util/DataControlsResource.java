package oracle.adfmf.repository.util;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmfinternal.repository.util.AbstractXmlResource;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Element;

/**
 * Manages Data Controls resource information
 */
public class DataControlsResource extends AbstractXmlResource {

  /**
   * Namespace of the root, RestDataControl and Describe elements. The attributes are unqualified.
   */
  public static final String DATA_CONTROLS_NAMESPACE = "http://xmlns.oracle.com/adfm/datacontrol";

  /**
   * Create a REST Data Controls Configuration Resource for the
   * data controls resource path, connections resource path, and
   * ws mgr assembly resource path in the content repository.
   *
   * @param cr content repository
   * @param dataControlsResourcePath resource path of data controls resource
   *                               inside the content repository
   * @param connectionsResourcePath resource path of connections resource
   *                                inside the content repository
   * @param wsmAssemblyResourcePath resource path of ws mgr assembly resource
   *                                inside the content repository
   * @return DataControlsResource created with namespace and created document.
   * @throws Exception
   */
  public static DataControlsResource create(final ContentRepository cr,
                                            final String dataControlsResourcePath,
                                            final String connectionsResourcePath,
                                            final String wsmAssemblyResourcePath)
    throws Exception {
    // Either companion path may be null; the matching companion resource is then left null and
    // skipped in addRestDataControl.
    return new DataControlsResource(cr,
                                    dataControlsResourcePath,
                                    connectionsResourcePath,
                                    wsmAssemblyResourcePath);
  }

  /**
   * Add a REST data control together with a connection reference
   * and an associated ws mgr policy set, where those resources are present.
   * @param restDataControlName
   * @param connectionName
   * @param urlValue
   * @return this DataControlsResource
   * @throws Exception
   */
  public DataControlsResource addRestDataControl(final String restDataControlName, 
                                                 final String connectionName,
                                                 final String urlValue)
    throws Exception {
    // Creates the RestDataControl and its Describe element as needed, and points Describe at the
    // connection name.
    setAttributeValue(restDataControlName,
                      ELEM_DESCRIBE,
                      ATTR_CONNECTION_NAME,
                      connectionName);
    // The connection reference is keyed by connectionName, the same value written to Describe,
    // which lets getConnectionName lead back to the url.
    if (_connectionsResource != null) {
      _connectionsResource.addConnectionReference(connectionName,
                                                  urlValue);
    }
    // The policy set is keyed by the url itself, not by the connection name.
    if (_wsmAssemblyResource != null) {
      _wsmAssemblyResource.addPolicySet(urlValue);
    }
    return this;
  }
  
  /**
   * Get the RestDataControl element matching the given name.
   * @param restDataControlName
   * @return element for the given name or null
   */
  public Element getRestDataControl(final String restDataControlName) {
    return getElement(getRootElement(),
                      ELEM_REST_DATA_CONTROL,
                      ATTR_ID,
                      restDataControlName);
  }

  /**
   * Get the attribute value of the given element within the named REST data control.
   * @param restDataControlName
   * @param elementName
   * @param attrName
   * @return the attribute value or null
   */
  public String getAttributeValue(final String restDataControlName,
                                  QualifiedName elementName,
                                  QualifiedName attrName) {
    // Returns null when the control is missing, when its Describe element is missing, or when
    // elementName is anything other than the two handled names.
    Element restDataControlNode = getRestDataControl(restDataControlName);
    if (restDataControlNode != null) {
      if (ELEM_REST_DATA_CONTROL.equals(elementName)) {
        return getAttributeValue(restDataControlNode,
                                 attrName);
      } else if (ELEM_DESCRIBE.equals(elementName)) {
        Element describeNode = getElement(restDataControlNode,
                                         ELEM_DESCRIBE);
        if (describeNode != null) {
          return getAttributeValue(describeNode,
                                   attrName);
        }
      }
    }
    return null;
  }
  
  /**
   * Sets the attribute value on the DCX resource element.
   *
   * @param restDataControlName id of the REST data control, matching "id" attribute
   * @param elementName the element in the document to update
   * @param attrName attribute within element to update
   * @param attrValue value to set on the attribute
   * @return the DataControlsResource instance that was updated
   * @throws Exception
   */
  public DataControlsResource setAttributeValue(final String restDataControlName,
                                                QualifiedName elementName,
                                                QualifiedName attrName,
                                                String attrValue) throws Exception {
    // RestDataControl elements are matched on their id attribute.
    Element restDataControl = getRestDataControl(restDataControlName);
    if (restDataControl == null) {
      restDataControl = addElement(getRootElement(),
                                       ELEM_REST_DATA_CONTROL);
      // The id must be set before any other lookup, because getRestDataControl finds controls by
      // id.
      setAttributeValue(restDataControl, ATTR_ID, restDataControlName);
      initRestDataControl(restDataControl,
                          restDataControlName);
    }
    if (ELEM_REST_DATA_CONTROL.equals(elementName)) {
      setAttributeValue(restDataControl,
                        attrName,
                        attrValue);
      getXmlResource().saveDocument();
    } else if (ELEM_DESCRIBE.equals(elementName)) {
      Element describeNode = getElement(restDataControl,
                                        ELEM_DESCRIBE);
      if (describeNode == null) {
        describeNode = addElement(restDataControl,
                                  ELEM_DESCRIBE);
      }
      setAttributeValue(describeNode,
                        attrName,
                        attrValue);
      getXmlResource().saveDocument();
    }
    return this;
  }

  /**
   * Get the ConnectionName value of the REST data control
   * element for the specified data control in the DCX resource.
   * @param restDataControlName
   * @return String with connection name value of describe service or null
   */
  public String getConnectionName(final String restDataControlName) throws Exception {
    return getAttributeValue(restDataControlName, 
                             ELEM_DESCRIBE,
                             ATTR_CONNECTION_NAME);
  }
  
  public ConnectionsResource getConnectionsResource() {
    return _connectionsResource;
  }

  public WsmAssemblyResource getWsmAssemblyResource() {
    return _wsmAssemblyResource;
  }  
  
  /**
   * Initializes the RestDataControl node
   */
  protected void initRestDataControl(final Element restDataControl, final String restDataControlId) {
    setAttributeValue(restDataControl, ATTR_FACTORY_CLASS, DEFAULT_DATA_CONTROLS_FACTORY_CLASS);
    setAttributeValue(restDataControl, ATTR_IMPL_DEF, DEFAULT_DATA_CONTROLS_IMPL_DEF);
    // Example: for the id "Emp", Definition and BeanClass both become "mobile.Emp".
    setAttributeValue(restDataControl, ATTR_DEFINITION, DEFAULT_DATA_CONTROLS_DEFINITION_PREFIX + "." + restDataControlId);
    setAttributeValue(restDataControl, ATTR_BEAN_CLASS, DEFAULT_DATA_CONTROLS_BEAN_CLASS_PREFIX + "." + restDataControlId);
  }

  private DataControlsResource(final ContentRepository contentRepository, 
                               final String dataControlsResourcePath,
                               final String connectionsResourcePath,
                               final String wsmAssemblyResourcePath)
    throws Exception {
    super(contentRepository,
          DATA_CONTROLS_ROOT_ELEM_NAME,
          DATA_CONTROLS_NAMESPACE,
          dataControlsResourcePath);
    // A null path leaves the field null, so getConnectionsResource can return null.
    if (connectionsResourcePath != null) {
      _connectionsResource =
        ConnectionsResource.create(contentRepository,
                                       connectionsResourcePath);
    }
    if (wsmAssemblyResourcePath != null) {
      _wsmAssemblyResource =
        WsmAssemblyResource.create(contentRepository,
                                   wsmAssemblyResourcePath);
    }
  }

  /**
   * DataControlConfigs root element
   */
  public static final QualifiedName DATA_CONTROLS_ROOT_ELEM_NAME =
    QualifiedName.getQualifiedName(DATA_CONTROLS_NAMESPACE,
                                   "DataControlConfigs");
  /**
   * RestDataControl node
   */
  public static final QualifiedName ELEM_REST_DATA_CONTROL =
    QualifiedName.getQualifiedName(DATA_CONTROLS_NAMESPACE,
                                   "RestDataControl");
  /**
   * id attribute
   */
  public static final QualifiedName ATTR_ID =
    QualifiedName.getQualifiedName(null,
                                   "id");
  /**
   * FactoryClass attribute
   */
  public static final QualifiedName ATTR_FACTORY_CLASS =
    QualifiedName.getQualifiedName(null,
                                   "FactoryClass");
  /**
   * ImplDef attribute
   */
  public static final QualifiedName ATTR_IMPL_DEF =
    QualifiedName.getQualifiedName(null,
                                   "ImplDef");
  /**
   * Definition attribute
   */
  public static final QualifiedName ATTR_DEFINITION =
    QualifiedName.getQualifiedName(null,
                                   "Definition");
  /**
   * BeanClass attribute
   */
  public static final QualifiedName ATTR_BEAN_CLASS =
    QualifiedName.getQualifiedName(null,
                                   "BeanClass");
  /**
   * Describe element
   */
  public static final QualifiedName ELEM_DESCRIBE =
    QualifiedName.getQualifiedName(DATA_CONTROLS_NAMESPACE,
                                   "Describe");
  /**
   * ConnectionName attribute
   */
  public static final QualifiedName ATTR_CONNECTION_NAME =
    QualifiedName.getQualifiedName(null,
                                   "ConnectionName");
  /**
   * Default DCX file name
   */
  public static final String DEFAULT_DATA_CONTROLS_FILE = "/Projects/ApplicationController/adfmsrc/application/DataControls.dcx";
  /**
   * Default factory class name
   */
  public static final String DEFAULT_DATA_CONTROLS_FACTORY_CLASS =
    "oracle.adf.model.rest.RestDataControlFactoryImpl";
  /**
   * Default impl def
   */
  public static final String DEFAULT_DATA_CONTROLS_IMPL_DEF =
    "oracle.adf.model.rest.RestDCDefinition";
  /**
   * Default definition prefix
   */
  public static final String DEFAULT_DATA_CONTROLS_DEFINITION_PREFIX = "mobile";
  /**
   * Default bean class prefix
   */
  public static final String DEFAULT_DATA_CONTROLS_BEAN_CLASS_PREFIX = "mobile";

  private ConnectionsResource _connectionsResource;
  private WsmAssemblyResource _wsmAssemblyResource;
}
