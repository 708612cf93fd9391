// Stand-in for the framework's transaction manager: flushes the current context's store session.
package oracle.adf.share.mds;

import java.util.ArrayList;
import java.util.List;

import oracle.adf.share.ADFContext;
import oracle.mds.core.MDSSession;

/**
 * Listeners added on a thread hear the outcome of that thread's next flush, once.
 */
public final class MDSTransManager
{
  public static void addListener(MDSTransResetListener listener)
  {
    _LISTENERS.get().add(listener);
  }

  public static void beginFlushCurrentMDSSess()
  {
  }

  /**
   * Flushes the current context's session and tells the listeners how it went; a failure is
   * rethrown after they heard it.
   */
  public static void endFlushCurrentMDSSess()
    throws Exception
  {
    List<MDSTransResetListener> listeners = new ArrayList<MDSTransResetListener>(_LISTENERS.get());
    _LISTENERS.get().clear();

    try
    {
      ((MDSSession) ADFContext.getCurrent().getMDSSessionAsObject()).__flush();
    }
    catch (Exception e)
    {
      for (MDSTransResetListener listener : listeners)
        listener.postFlushException(new MDSTransContext(e));
      throw e;
    }

    for (MDSTransResetListener listener : listeners)
      listener.postSuccessfulFlush(new MDSTransContext(null));
  }

  private MDSTransManager()
  {
  }

  private static final ThreadLocal<List<MDSTransResetListener>> _LISTENERS =
    ThreadLocal.withInitial(ArrayList::new);
}
