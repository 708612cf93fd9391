// Stand-in for the framework's permission base class.
package oracle.adf.share.security.authorization;

import java.security.BasicPermission;

public class ADFPermission
  extends BasicPermission
{
  public ADFPermission(String name, String actions)
  {
    super(name, actions);
  }

  private static final long serialVersionUID = 1L;
}
