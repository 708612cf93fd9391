package oracle.adfmfinternal.repository.util;

import java.io.IOException;

import javax.servlet.ServletContext;

import oracle.adf.share.ADFContext;

/**
 * Runs a piece of work inside an ADF context. The current context is reused when that is allowed
 * and it has an environment; otherwise a context is made for the task from the objects given to
 * run, with the web app's class loader as the thread's context loader, and afterwards released
 * while the previous context and loader become current again.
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
    // Reuse needs both the setting and an environment, so a fresh context is made even when reuse
    // is allowed but none exists.
    boolean reuse = _reuseExistingContext && previous.hasEnvironment();
    Thread thread = Thread.currentThread();
    // Saved before any change, so the finally can restore the thread's loader.
    ClassLoader previousLoader = thread.getContextClassLoader();

    try
    {
      if (!reuse)
      {
        // Made only when not reusing, so the finally releases only a context this task created.
        createADFContext(context, session, request, response);
        // The task runs inside the web app, also on threads that are not the web app's own (a JMX
        // call): its service files and configuration are found through the web app's loader.
        if (context instanceof ServletContext)
          thread.setContextClassLoader(((ServletContext) context).getClassLoader());
      }

      performTask(context, session, request, response);
    }
    catch (Exception e)
    {
      // Checked and runtime exceptions of performTask go here; Errors pass straight to the caller.
      handleException(e);
    }
    finally
    {
      if (!reuse)
      {
        // Runs also when handleException rethrows, so the previous context and loader are back
        // before the exception leaves run.
        ADFContext.resetADFContext(previous);
        thread.setContextClassLoader(previousLoader);
      }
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
    // Runtime exceptions keep their type; checked ones are wrapped so run declares nothing.
    if (e instanceof RuntimeException)
      throw (RuntimeException) e;

    throw new RuntimeException(e);
  }

  private boolean _reuseExistingContext = true;
}
