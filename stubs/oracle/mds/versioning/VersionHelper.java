// Stand-in for the store's label helper.
package oracle.mds.versioning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.mds.core.MDSInstance;
import oracle.mds.naming.NamePattern;
import oracle.mds.naming.Namespace;
import oracle.mds.persistence.MDSIOException;

public class VersionHelper
{
  public static VersionHelper get(MDSInstance instance)
  {
    return new VersionHelper(instance);
  }

  /**
   * Records the current content of every document of the namespaces, with a creation time that
   * strictly increases within the store.
   */
  public void createLabel(String name, String description, Namespace[] namespaces)
    throws MDSIOException
  {
    String[] paths = new String[namespaces.length];
    for (int i = 0; i < namespaces.length; i++)
      paths[i] = namespaces[i].toString();

    _instance.__createLabel(name, description, paths);
  }

  /**
   * A context whose sessions read the documents as of the (first) label used.
   */
  public VersionContext createVersionContext(List<LabelUsage> labelUsages)
  {
    return new VersionContext(labelUsages.get(0).__labelName(), null);
  }

  /**
   * The labels of the namespace whose name matches the pattern ('%' = any run of characters).
   */
  public Iterator<Label> getLabels(Namespace namespace, String pattern)
  {
    NamePattern namePattern = NamePattern.create(pattern);
    List<Label> labels = new ArrayList<Label>();
    for (Label label : _instance.__labels().values())
    {
      if (label.__inNamespace(namespace.toString()) && namePattern.__matches(label.getName()))
        labels.add(label);
    }
    return labels.iterator();
  }

  private VersionHelper(MDSInstance instance)
  {
    _instance = instance;
  }

  private final MDSInstance _instance;
}
