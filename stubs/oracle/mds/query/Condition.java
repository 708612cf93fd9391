// Stand-in for the store's query condition: names below a folder whose file name matches a pattern.
package oracle.mds.query;

import oracle.mds.naming.NamePattern;

public final class Condition
{
  Condition(String folder, String pattern, boolean deep)
  {
    _folder = folder.endsWith("/") ? folder : folder + "/";
    _pattern = NamePattern.create(pattern);
    _deep = deep;
  }

  String __folder()
  {
    return _folder;
  }

  boolean __matches(String name)
  {
    if (!name.startsWith(_folder))
      return false;

    String rest = name.substring(_folder.length());
    return (_deep || rest.indexOf('/') < 0) && _pattern.__matches(rest.substring(rest.lastIndexOf('/') + 1));
  }

  private final String _folder;
  private final NamePattern _pattern;
  private final boolean _deep;
}
