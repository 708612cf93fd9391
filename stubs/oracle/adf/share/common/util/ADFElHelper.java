// Stand-in for the framework's EL helpers.
package oracle.adf.share.common.util;

public final class ADFElHelper
{
  /**
   * Whether the text holds an expression ("${" or "#{").
   */
  public static boolean isElExpression(String text)
  {
    return text != null && (text.contains("${") || text.contains("#{"));
  }

  private ADFElHelper()
  {
  }
}
