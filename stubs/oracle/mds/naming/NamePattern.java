// Stand-in for the store's name pattern: '%' stands for any run of characters.
package oracle.mds.naming;

import java.util.regex.Pattern;

public final class NamePattern
{
  public static NamePattern create(String pattern)
  {
    return new NamePattern(pattern);
  }

  public boolean __matches(String name)
  {
    return _regex.matcher(name).matches();
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof NamePattern && ((NamePattern) o)._pattern.equals(_pattern);
  }

  @Override
  public int hashCode()
  {
    return _pattern.hashCode();
  }

  private NamePattern(String pattern)
  {
    _pattern = pattern;
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("%", -1))
    {
      if (regex.length() > 0 || pattern.startsWith("%"))
        regex.append(".*");
      regex.append(Pattern.quote(part));
    }
    _regex = Pattern.compile(pattern.startsWith("%") ? regex.substring(2) : regex.toString(), Pattern.DOTALL);
  }

  private final String _pattern;
  private final Pattern _regex;
}
