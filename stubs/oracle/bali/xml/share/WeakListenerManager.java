// Stand-in for the XML library's listener manager: listeners are held weakly.
package oracle.bali.xml.share;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WeakListenerManager
{
  protected WeakListenerManager(String name)
  {
  }

  public synchronized void addListener(Object listener)
  {
    _listeners.add(new WeakReference<Object>(listener));
  }

  public synchronized void removeListener(Object listener)
  {
    for (Iterator<WeakReference<Object>> i = _listeners.iterator(); i.hasNext(); )
    {
      Object held = i.next().get();
      if (held == null || held == listener)
        i.remove();
    }
  }

  /**
   * Calls notifyListenerImpl for each listener that is still alive, outside the lock.
   */
  public void notifyListeners(Object event)
  {
    List<Object> live = new ArrayList<Object>();
    synchronized (this)
    {
      for (Iterator<WeakReference<Object>> i = _listeners.iterator(); i.hasNext(); )
      {
        Object held = i.next().get();
        if (held == null)
          i.remove();
        else
          live.add(held);
      }
    }

    for (Object listener : live)
    {
      notifyListenerImpl(listener, event, null);
    }
  }

  protected abstract void notifyListenerImpl(Object listener, Object event, Object deliveryHint);

  private final List<WeakReference<Object>> _listeners = new ArrayList<WeakReference<Object>>();
}
