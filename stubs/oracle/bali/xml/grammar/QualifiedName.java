// Stand-in for the XML library's qualified name: a namespace and a local name with value equality.
package oracle.bali.xml.grammar;

import java.util.Objects;

public final class QualifiedName
{
  public static QualifiedName getQualifiedName(String namespace, String name)
  {
    return new QualifiedName(namespace, name);
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public String getName()
  {
    return _name;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof QualifiedName))
      return false;

    QualifiedName other = (QualifiedName) o;
    return Objects.equals(_namespace, other._namespace) && _name.equals(other._name);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_namespace, _name);
  }

  private QualifiedName(String namespace, String name)
  {
    _namespace = namespace;
    _name = name;
  }

  private final String _namespace;
  private final String _name;
}
