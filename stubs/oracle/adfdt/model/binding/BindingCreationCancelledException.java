// Stand-in for the design-time binding exception that cancels a binding's creation.
package oracle.adfdt.model.binding;

public class BindingCreationCancelledException
  extends RuntimeException
{
  public BindingCreationCancelledException(Throwable cause)
  {
    super(cause);
  }

  private static final long serialVersionUID = 1L;
}
