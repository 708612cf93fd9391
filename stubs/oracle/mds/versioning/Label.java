// Stand-in for a label of the store: the content of its documents at its creation.
package oracle.mds.versioning;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.mds.persistence.MDSIOException;

public final class Label
{
  public static final String DESCRIPTION_KEY = "@description";
  public static final String TIME_KEY = "@time";
  public static final String NAMESPACES_KEY = "@namespaces";

  public Label(String name, Properties properties)
  {
    _name = name;
    _properties = properties;
  }

  public String getName()
  {
    return _name;
  }

  public String getDescription()
  {
    return _properties.getProperty(DESCRIPTION_KEY);
  }

  public long getCreationTime()
    throws MDSIOException
  {
    return __time();
  }

  public long __time()
  {
    return Long.parseLong(_properties.getProperty(TIME_KEY));
  }

  /**
   * The documents of the label, by name, with the digest of their content.
   */
  public Map<String, String> __contents()
  {
    Map<String, String> contents = new HashMap<String, String>();
    for (String key : _properties.stringPropertyNames())
    {
      if (key.startsWith("/"))
        contents.put(key, _properties.getProperty(key));
    }
    return contents;
  }

  boolean __inNamespace(String namespace)
  {
    for (String n : _properties.getProperty(NAMESPACES_KEY, "").split(" "))
    {
      if (n.equals(namespace))
        return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof Label && ((Label) o)._name.equals(_name);
  }

  @Override
  public int hashCode()
  {
    return _name.hashCode();
  }

  @Override
  public String toString()
  {
    return "Label[" + _name + "]";
  }

  private final String _name;
  private final Properties _properties;
}
