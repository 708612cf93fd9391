// Stand-in for the store's query condition factory.
package oracle.mds.query;

public final class ConditionFactory
{
  /**
   * Documents below the folder whose file name matches the pattern ('%' = any run of characters);
   * with deep, in sub folders too.
   */
  public static Condition createNameCondition(String folder, String pattern, boolean deep)
  {
    return new Condition(folder, pattern, deep);
  }

  private ConditionFactory()
  {
  }
}
