// Stand-in for the store's extended metadata of a document: values kept per predicate.
package oracle.mds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Kept with its document and written when the document's session flushes.
 */
public class ExtendedMetadata
{
  ExtendedMetadata(Properties values)
  {
    _values = values;
  }

  public List<String> getValue(Predicate predicate)
  {
    String value = _values.getProperty(predicate.__key());
    return value == null ? Collections.<String>emptyList() : Collections.singletonList(value);
  }

  public void add(Predicate predicate, String value)
  {
    _values.setProperty(predicate.__key(), value);
    _changed = true;
  }

  /**
   * Replaces the value of the predicate, if it has one.
   *
   * @return whether the predicate had a value
   */
  public boolean update(Predicate predicate, String value)
  {
    if (!_values.containsKey(predicate.__key()))
      return false;

    add(predicate, value);
    return true;
  }

  Properties __values()
  {
    return _values;
  }

  boolean __takeChanged()
  {
    boolean changed = _changed;
    _changed = false;
    return changed;
  }

  private final Properties _values;
  private boolean _changed;
}
