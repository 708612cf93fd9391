// Stand-in for the store's exception for a store without sandboxes.
package oracle.mds.sandbox;

public class SandboxNotSupportedException
  extends oracle.mds.exception.MDSException
{
  public SandboxNotSupportedException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
