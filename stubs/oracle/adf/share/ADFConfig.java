// Stand-in for the framework's configuration: META-INF/adf-config.xml, read once.
package oracle.adf.share;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.share.config.ADFConfigCallback;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each top-level section of adf-config.xml is handed to the callbacks listed in
 * META-INF/services/oracle.adf.share.config.ADFConfigCallback; a callback refuses a foreign
 * section by throwing IllegalStateException. The map a callback returns is kept under the
 * section's namespace. A properties section becomes a map of its adf-property names to values.
 */
public class ADFConfig
{
  @SuppressWarnings("rawtypes")
  public Map getConfigObject(String namespace)
  {
    return _sections.get(namespace);
  }

  static ADFConfig __getInstance()
  {
    ADFConfig config = _instance;
    if (config == null)
    {
      synchronized (ADFConfig.class)
      {
        if (_instance == null)
          _instance = new ADFConfig();
        config = _instance;
      }
    }
    return config;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private ADFConfig()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    URL url = loader.getResource("META-INF/adf-config.xml");
    if (url == null)
      return;

    try (InputStream in = url.openStream())
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();

      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child.getNodeType() != Node.ELEMENT_NODE)
          continue;

        Element section = (Element) child;
        String namespace = section.getNamespaceURI();
        if (_PROPERTIES_NS.equals(namespace))
        {
          Map properties = _sections.computeIfAbsent(namespace, k -> new HashMap());
          for (Node p = section.getFirstChild(); p != null; p = p.getNextSibling())
          {
            if (p.getNodeType() == Node.ELEMENT_NODE && "adf-property".equals(p.getLocalName()))
              properties.put(((Element) p).getAttribute("name"), ((Element) p).getAttribute("value"));
          }
          continue;
        }

        for (ADFConfigCallback callback : ServiceLoader.load(ADFConfigCallback.class, loader))
        {
          try
          {
            _sections.put(namespace, callback.parseADFConfiguration(section, _sections.get(namespace), null));
            break;
          }
          catch (IllegalStateException foreignSection)
          {
            // Not this callback's section; ask the next one.
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Could not read " + url, e);
    }
  }

  @SuppressWarnings("rawtypes")
  private final Map<String, Map> _sections = new HashMap<String, Map>();

  private static volatile ADFConfig _instance;
  private static final String _PROPERTIES_NS = "http://xmlns.oracle.com/adf/config/properties";
}
