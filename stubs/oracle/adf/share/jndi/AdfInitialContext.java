// Stand-in for the framework's naming context: a context over the given environment.
package oracle.adf.share.jndi;

import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AdfInitialContext
  extends InitialContext
{
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static AdfInitialContext newAdfInitialContext(Hashtable environment, Class owner)
    throws NamingException
  {
    AdfInitialContext context = new AdfInitialContext();
    context.myProps = (Hashtable<Object, Object>) environment.clone();
    return context;
  }

  private AdfInitialContext()
    throws NamingException
  {
    // The context is lazy: the default context is made from myProps on first use, which comes
    // after the clone is set.
    super(true);
  }
}
