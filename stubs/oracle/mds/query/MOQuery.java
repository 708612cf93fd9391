// Stand-in for the store's document query.
package oracle.mds.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class MOQuery
{
  MOQuery(Collection<String> names, Condition condition)
  {
    _names = names;
    _condition = condition;
  }

  /**
   * The matching documents, by name.
   */
  public Iterator<MOResult> execute()
  {
    List<MOResult> results = new ArrayList<MOResult>();
    for (String name : new TreeSet<String>(_names))
    {
      if (_condition.__matches(name))
        results.add(new MOResult(name));
    }
    return results.iterator();
  }

  public void close()
  {
  }

  private final Collection<String> _names;
  private final Condition _condition;
}
