package oracle.adfmf.repository.util;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmfinternal.repository.util.AbstractXmlResource;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Element;

/**
 * A utility for manipulating the contents of a wsm-assembly.xml file associated
 * with an ADF MAF ContentRepository resource. A typical usage to add a policy 
 * set tag to the WSM assembly file would look like so...
 *
 * <pre><code>
 *
 *     // Get the wsm-assembly file from a ContentRepository resource.
 *     WsmAssemblyResource wsmAssemblyResource = WsmAssemblyResource.create(contentRepository,
 *                                                             WsmAssemblyResource.DEFAULT_WSM_ASSEMBLY_FILE);
 *     
 *     // Add a policy set tag to the WSM assembly file.
 *     wsmAssemblyResource.addPolicySet(serviceUrl);
 * </code></pre>
 *
 */
public class WsmAssemblyResource extends AbstractXmlResource
{
    
    public static final String WSM_ASSEMBLY_NAMESPACE = "http://schemas.oracle.com/ws/2006/01/policy"; //$NON-NLS-1$
    public static final String SCA11_NAMESPACE = "http://docs.oasis-open.org/ns/opencsa/sca/200912";    //$NON-NLS-1$
    public static final String WS_POLICY_NAMESPACE = "http://www.w3.org/ns/ws-policy";     //$NON-NLS-1$
    
    /** Qualified name for wms-assembly root element. */
    public static final QualifiedName WSM_ASSEMBLY_ROOT_ELEM_NAME = 
        QualifiedName.getQualifiedName(WSM_ASSEMBLY_NAMESPACE, "wsm-assembly");  //$NON-NLS-1$
    
    /** Qualified name for wsm-assembly policy set element. */
    public static final QualifiedName ELEM_POLICY_SET =
        QualifiedName.getQualifiedName(SCA11_NAMESPACE, "policySet");
    
    /** Qualified name for wms-assembly policy set name attribute. */
    public static final QualifiedName ATTR_POLICY_SET_NAME =
        QualifiedName.getQualifiedName(null, "name");
    
    /** Qualified name for wms-assembly policy set appies to attribute. */
    public static final QualifiedName ATTR_APPLIES_TO =
        QualifiedName.getQualifiedName(null, "appliesTo");
    
    /** Qualified name for wms-assembly policy set attach to attribute. */
    public static final QualifiedName ATTR_ATTACH_TO =
        QualifiedName.getQualifiedName(null, "attachTo");
    
    /** Qualified name for wms-assembly policy set high id attribute. */
    public static final QualifiedName ATTR_HIGH_ID =
        QualifiedName.getQualifiedName(WSM_ASSEMBLY_NAMESPACE, "highId");
    
    /** Qualified name for wms-assembly policy set id attribute. */
    public static final QualifiedName ATTR_XML_ID =
        QualifiedName.getQualifiedName("http://www.w3.org/XML/1998/namespace", "id"); //$NON-NLS-1$
    
    /** Qualified name for wms-assembly policy set provides attribute. */
    public static final QualifiedName ATTR_POLICY_SET_PROVIDES =
        QualifiedName.getQualifiedName(null, "provides");
    
    /** Qualified name for wms-assembly policy reference element */
    public static final QualifiedName ELEM_POLICY_REFERENCE =
        QualifiedName.getQualifiedName(WS_POLICY_NAMESPACE, "PolicyReference");
    
    /** Qualified name for wms-assembly policy reference URI attribute. */
    public static final QualifiedName ATTR_POLICY_REFERENCE_URI = 
        QualifiedName.getQualifiedName(null, "URI");
        
    /** Qualified name for wms-assembly policy reference provides attribute. */
    public static final QualifiedName ATTR_POLICY_REFERENCE_PROVIDES = 
        QualifiedName.getQualifiedName(WSM_ASSEMBLY_NAMESPACE, "provides");
    
    /** Qualified name for wms-assembly policy reference digest algorithm attribute. */
    public static final QualifiedName ATTR_DIGEST_ALGORITHM = 
        QualifiedName.getQualifiedName(null, "DigestAlgorithm");
    
    /** Qualified name for wms-assembly policy reference status attribute. */
    public static final QualifiedName ATTR_STATUS = 
        QualifiedName.getQualifiedName(WSM_ASSEMBLY_NAMESPACE, "status");
    
    /** Qualified name for wms-assembly policy reference id attribute. */
    public static final QualifiedName ATTR_WSM_ASSEMBLY_ID = 
        QualifiedName.getQualifiedName(WSM_ASSEMBLY_NAMESPACE, "id");
    
    public static final String DEFAULT_WSM_ASSEMBLY_FILE = "/adf/META-INF/wsm-assembly.xml"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_SET_NAME = "policySet"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_SET_PROVIDES = ""; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_SET_APPLIES_TO_REST_CLIENT = "SA_REST_CLIENT()"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_SET_HIGH_ID = "1"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_SET_ID = "STANDALONE_REST_CLIENT__URI__http___wsm_oracle_com_resources_r1__"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_REFERENCE_URI_TOKEN_POLICY = "oracle/wss_http_token_client_policy"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_REFERENCE_DIGEST_ALGORITHM = "http://www.w3.org/ns/ws-policy/Sha1Exc"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_REFERENCE_STATUS_ENABLED = "enabled"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_REFERENCE_ID = "1"; //$NON-NLS-1$
    public static final String DEFAULT_POLICY_REFERENCE_PROVIDES = ""; //$NON-NLS-1$
    
    /**
     * @param contentRepository ContentRepository
     * @param WsmAssemblyResourcePath WsmAssemblyResourcePath
     * @return A WsmAssemblyResouce
     * @throws Exception A Exception
     */
    public static WsmAssemblyResource create(final ContentRepository contentRepository, 
                                          final String WsmAssemblyResourcePath) throws Exception
    {
        return new WsmAssemblyResource(contentRepository, WsmAssemblyResourcePath);
    }
    
    /**
     * Adds a policy set tag to a WSM assembly file.
     * @param attachToUrl The URL for the service
     * @return An instance of this wsm assembly file resouce.
     * @throws Exception Exception while attempting to add policy set.
     */
    public WsmAssemblyResource addPolicySet(final String attachToUrl) throws Exception
    {
        // Only the status attribute of the policy reference is set; a missing policy set or
        // reference is first created with defaults by setAttributeValue.
        setAttributeValue(attachToUrl, ELEM_POLICY_REFERENCE, 
                          ATTR_STATUS, DEFAULT_POLICY_REFERENCE_STATUS_ENABLED);
        // Returns this so that calls can be chained.
        return this;
    }

    /**
     * Retrieve the policy set that has an a certain attach to value.
     * @param attachToUrl The URL for the service
     * @return The first policy set attached to the provided service, or null.
     */
    public Element getPolicySet(final String attachToUrl)
    {
        // Matches on the wrapped PATH('...') form, so the same URL must be passed to both
        // getPolicySet and setAttributeValue for them to find each other's elements.
        return getElement(getRootElement(), ELEM_POLICY_SET, ATTR_ATTACH_TO, getAttachToPath(attachToUrl));
    }

    /**
     * Retrieve the value of an attribute value of an element from a wsm assembly 
     * file.
     * @param attachToUrl The URL for the service
     * @param elementName Element name to retrieve the attribute value from.
     * @param attrName Attribute name to retrieve the value from.
     * @return The value of the attribute, null if attribute not found.
     */
    public String getAttributeValue(final String attachToUrl,
                                     final QualifiedName elementName, 
                                     final QualifiedName attrName)
    {
        String attrValue = null;
        // With no policy set for the URL, the result is null whatever the element or attribute
        // name.
        Element policySetNode = getPolicySet(attachToUrl);
        if (policySetNode != null)
        {
            // Only the policy set and policy reference element names are recognised; any other
            // element name yields null.
            if (ELEM_POLICY_SET.equals(elementName))
            {
                attrValue = getAttributeValue(policySetNode, attrName);
            }
            else if (ELEM_POLICY_REFERENCE.equals(elementName))
            {
                // Takes the first policy reference found under the set.
                Element policyReferenceNode = getElement(policySetNode, 
                                                         ELEM_POLICY_REFERENCE);
                if (policyReferenceNode != null)
                {
                    attrValue = getAttributeValue(policyReferenceNode, attrName);
                }
            }
        }
        return attrValue;
    }
      
    /**
     * Set the value of an attribute in a specific element, creating the policy set
     * and policy reference with default values when they are missing.
     * @param attachToUrl The URL for the service
     * @param elementName elementName
     * @param attrName attrName
     * @param attrValue attrValue
     * @return The instance of this wsm-assembly.xml file.
     * @throws Exception Error while updating or saving the document.
     */
    public WsmAssemblyResource setAttributeValue(final String attachToUrl,
                                        final QualifiedName elementName,
                                        final QualifiedName attrName,
                                        final String attrValue) throws Exception
    {
        // Setting any attribute on a URL that has no policy set creates one first, so a read after
        // this call always finds a set.
        Element policySet = getPolicySet(attachToUrl);
        if (policySet == null)
        {
            policySet = addElement(getRootElement(), ELEM_POLICY_SET);
            // A new set gets its full default attributes before the requested one is applied, so
            // the requested value can overwrite a default.
            initPolicySet(policySet, attachToUrl);
        }
        if (ELEM_POLICY_SET.equals(elementName))
        {
            setAttributeValue(policySet, attrName, attrValue);
            // The document is saved on every successful set; several updates mean several saves.
            getXmlResource().saveDocument();
        }
        else if (ELEM_POLICY_REFERENCE.equals(elementName))
        {
            Element policyReference = getElement(policySet, ELEM_POLICY_REFERENCE);
            if (policyReference == null)
            {
                policyReference = addElement(policySet, ELEM_POLICY_REFERENCE);
                // Defaults are written before the caller's attribute, so for example a requested
                // status overrides the default "enabled".
                initPolicyReference(policyReference); 
            }
            setAttributeValue(policyReference, attrName, attrValue);
            getXmlResource().saveDocument();
        }
        // For an element name that is neither a policy set nor a reference, the set may still have
        // been created, but nothing is saved.
        return this;
    }
    
    /**
     * Initialize a policy set element to a default known values.
     * @param policySetElement The element to init
     * @param attachToUrl The attach to url.
     */
    protected void initPolicySet(final Element policySetElement, final String attachToUrl)
    {
        setAttributeValue(policySetElement, ATTR_POLICY_SET_NAME, DEFAULT_POLICY_SET_NAME);
        setAttributeValue(policySetElement, ATTR_POLICY_SET_PROVIDES, DEFAULT_POLICY_SET_PROVIDES);
        setAttributeValue(policySetElement, ATTR_APPLIES_TO, DEFAULT_POLICY_SET_APPLIES_TO_REST_CLIENT);
        // Stored in the same wrapped form that getPolicySet searches for, so the new set is found
        // on the next lookup.
        setAttributeValue(policySetElement, ATTR_ATTACH_TO, getAttachToPath(attachToUrl));
        setAttributeValue(policySetElement, ATTR_HIGH_ID, DEFAULT_POLICY_SET_HIGH_ID);
        // Every created policy set gets the same fixed xml:id, so two attachments in one file
        // share that id.
        setAttributeValue(policySetElement, ATTR_XML_ID, DEFAULT_POLICY_SET_ID);
    }
    
    /**
     * Initialize a policy reference set element to a default known values.
     * @param policyReferenceElement The element to init
     */
    protected void initPolicyReference(final Element policyReferenceElement)
    {
        setAttributeValue(policyReferenceElement, ATTR_POLICY_REFERENCE_URI, 
                          DEFAULT_POLICY_REFERENCE_URI_TOKEN_POLICY);
        setAttributeValue(policyReferenceElement, ATTR_DIGEST_ALGORITHM, 
                          DEFAULT_POLICY_REFERENCE_DIGEST_ALGORITHM);
        setAttributeValue(policyReferenceElement, ATTR_STATUS, 
                          DEFAULT_POLICY_REFERENCE_STATUS_ENABLED);
        // Every created reference gets the same fixed id value, "1".
        setAttributeValue(policyReferenceElement, ATTR_WSM_ASSEMBLY_ID, 
                          DEFAULT_POLICY_REFERENCE_ID);
        setAttributeValue(policyReferenceElement, ATTR_POLICY_REFERENCE_PROVIDES, 
                          DEFAULT_POLICY_REFERENCE_PROVIDES);
    }
    
    /**
     * Get the properly formated attach to attribute value
     * @param attachToUrl The attach to url
     * @return attach to url value in the expected format for the WSM assembly file 
     */
    protected String getAttachToPath(final String attachToUrl)
    {
        return "PATH('" + attachToUrl + "')";  //$NON-NLS-1$//$NON-NLS-2$
    }
    
    /**
     * Constructor.
     * @param contentRepository The repository holding the resource.
     * @param resourcePath Path of the wsm-assembly resource.
     * @throws Exception Error loading the resource.
     */
    private WsmAssemblyResource(final ContentRepository contentRepository, 
                            final String resourcePath) throws Exception
    {
        // Loading is handled by the superclass, which is given the root element name and namespace
        // the file is expected to use.
        super(contentRepository, WSM_ASSEMBLY_ROOT_ELEM_NAME, WSM_ASSEMBLY_NAMESPACE, resourcePath);
    }
}
