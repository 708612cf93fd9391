// Stand-in for the framework's document export with expressions resolved.
package oracle.adf.share.util;

import org.w3c.dom.Document;

public final class AdfShareUtils
{
  public static String runtimeExportWithELsResolvedNoValidate(Document document)
  {
    throw new UnsupportedOperationException("Resolving expressions in connections.xml comes with issue 8");
  }

  private AdfShareUtils()
  {
  }
}
