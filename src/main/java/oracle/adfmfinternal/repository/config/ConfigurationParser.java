package oracle.adfmfinternal.repository.config;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.share.ADFContext;
import oracle.adf.share.config.ADFConfigCallback;
import oracle.adf.share.config.ADFConfigParsingContext;

import oracle.adfmfinternal.repository.RepositoryConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ConfigurationParser is a configuration parser callback
 * that parses the &lt;maf-content-repository/&gt; section within the
 * adf-config.xml.
 */
public class ConfigurationParser implements ADFConfigCallback
{
  /**
   * Retrieves a configuration value from the adf-config.
   * <p>Examples of Configuration Keys supported:
   * <ul><li>{@link RepositoryConstants#CONFIG_KEY_REPOS_TYPE}</li></ul>
   * <p>
   * This uses the {@link ADFContext}'s ADFConfig to acquire the the keys
   * and values defined within the repository configuration namespace.
   * <p>
   * If no adf-config entry with the given key exists or the {@link ADFContext}
   * is not available, the method returns null.
   * <p>
   * @param key
   * @return The String value associated with the specified config value.
   */
  public static String getConfigurationValue(String key)
  {
    // Returns null when there is no current ADFContext, or when no config object is registered
    // under the repository namespace.
    ADFContext adfContext = ADFContext.getCurrent();

    if (adfContext != null)
    {

      Map configMap =
        adfContext.getADFConfig().getConfigObject(RepositoryConstants.REPOSITORY_ADF_CONFIG_NS);

      if (configMap != null)
        return (String) configMap.get(key);
    }

    return null;
  }

  /**
   * Only a maf-content-repository element in the repository namespace is accepted. Anything else
   * throws IllegalStateException. Values are added to storedResult when it is given, so a repeated
   * element overwrites the earlier value for the same key.
   */
  @SuppressWarnings("unchecked")
  public Map parseADFConfiguration(Element domFragment, Map storedResult, ADFConfigParsingContext currentCtx)
  {
    // Verify the element being recieved.
    if (!"maf-content-repository".equals(domFragment.getLocalName()) ||
        !RepositoryConstants.REPOSITORY_ADF_CONFIG_NS.equals(domFragment.getNamespaceURI()))
    {
      throw new IllegalStateException("Wrong localname for MAF Content Repository Configuration");
    }

    storedResult =
        storedResult == null ? new HashMap() : storedResult;

    Node child = domFragment.getFirstChild();
    while (child != null)
    {
      // Only direct element children in the repository namespace are read. Other nodes and unknown
      // elements are ignored.
      if (child.getNodeType() == Node.ELEMENT_NODE &&
          RepositoryConstants.REPOSITORY_ADF_CONFIG_NS.equals(child.getNamespaceURI()))
      {
        Element elem = (Element) child;
        if ("type".equals(elem.getLocalName()))
        {
          String v = _getTextNodeValue(elem);
          // An empty element has no text node, so its key is left unset. Whitespace-only text is
          // stored as "" after trimming.
          if (v != null)
          {
            v = v.trim();
            storedResult.put(RepositoryConstants.CONFIG_KEY_REPOS_TYPE, v);
          }
        }
        else if ("mds".equals(elem.getLocalName()))
        {
          _handleMdsSection(elem, storedResult);
        }
      }

      child = child.getNextSibling();
    }

    return storedResult;
  }

  private void _handleMdsSection(Element section, Map storedResult)
  {
    Node child = section.getFirstChild();
    while (child != null)
    {
      if (child.getNodeType() == Node.ELEMENT_NODE &&
          RepositoryConstants.REPOSITORY_ADF_CONFIG_NS.equals(child.getNamespaceURI()))
      {
        Element elem = (Element) child;
        if ("namespace".equals(elem.getLocalName()))
        {
          String v = _getTextNodeValue(elem);
          if (v != null)
          {
            v = v.trim();
            storedResult.put(RepositoryConstants.CONFIG_KEY_MDS_NAMESPACE, v);
          }
        } 
        else if ("location".equals(elem.getLocalName()))
        {
          String v = _getTextNodeValue(elem);
          if (v != null)
          {
            v = v.trim();
            storedResult.put(RepositoryConstants.CONFIG_KEY_MDS_LOCATION, v);
          }         
        }
      }
      
      child = child.getNextSibling();  
    }
  }


  /**
   * Returns the first direct text child only, or null if there is none. CDATA sections are a
   * different node type and are skipped. For <type>a<!--c-->b</type>, this returns "a".
   */
  private final String _getTextNodeValue(Node node)
  {
    String result = null;

    if (node.hasChildNodes())
    {
      Node child = node.getFirstChild();

      while (child != null)
      {
        if (child.getNodeType() == Node.TEXT_NODE)
        {
          result = child.getNodeValue();
          break;
        }

        child = child.getNextSibling();
      }
    }

    return result;
  }
}
