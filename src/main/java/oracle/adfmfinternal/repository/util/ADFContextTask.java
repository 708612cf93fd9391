package oracle.adfmfinternal.repository.util;

import java.io.IOException;

import oracle.adf.share.ADFContext;

/**
 * Runs a piece of work inside an ADF context. The current context is reused when that is allowed
 * and it has an environment; otherwise a context is made for the task from the objects given to
 * run, and afterwards released while the previous context becomes current again.
 */
public abstract class ADFContextTask
{
  /**
   * Whether a current context with an environment is used instead of making a new one; the
   * default is true.
   *
   * @return this task
   */
  public ADFContextTask setReuseExistingContext(boolean reuseExistingContext)
  {
    _reuseExistingContext = reuseExistingContext;
    return this;
  }

  /**
   * Runs performTask with the given objects. An exception it throws is handed to handleException.
   *
   * @param context the servlet context
   * @param session the HTTP session, or null
   * @param request the request, or null
   * @param response the response, or null
   */
  public void run(Object context, Object session, Object request, Object response)
  {
    ADFContext previous = ADFContext.getCurrent();
    boolean reuse = _reuseExistingContext && previous.hasEnvironment();

    try
    {
      if (!reuse)
        createADFContext(context, session, request, response);

      performTask(context, session, request, response);
    }
    catch (Exception e)
    {
      handleException(e);
    }
    finally
    {
      if (!reuse)
        ADFContext.resetADFContext(previous);
    }
  }

  protected abstract void performTask(Object context, Object session, Object request, Object response)
    throws IOException;

  /**
   * Makes the context for the task current and returns it.
   */
  protected ADFContext createADFContext(Object context, Object session, Object request, Object response)
  {
    return ADFContext.initADFContext(context, session, request, response);
  }

  /**
   * Rethrows the exception unchecked.
   */
  protected void handleException(Exception e)
  {
    if (e instanceof RuntimeException)
      throw (RuntimeException) e;

    throw new RuntimeException(e);
  }

  private boolean _reuseExistingContext = true;
}
