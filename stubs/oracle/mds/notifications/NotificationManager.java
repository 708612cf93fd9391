// Stand-in for the store's notification manager: tells registered listeners about flushed changes.
package oracle.mds.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.mds.change.MOChange;
import oracle.mds.config.MDSConfigurationException;
import oracle.mds.core.MDSInstance;
import oracle.mds.naming.NamePattern;
import oracle.mds.notifications.sandbox.SandboxChangeEvent;
import oracle.mds.notifications.sandbox.SandboxChangeListener;

/**
 * One manager per store instance. A listener registered for a location and an extension hears
 * about every document below the location with that extension; listeners are called on the
 * thread that made the change, outside the store's locks.
 */
public class NotificationManager
{
  public static NotificationManager get(MDSInstance instance)
    throws MDSConfigurationException
  {
    return _MANAGERS.computeIfAbsent(instance, i -> new NotificationManager());
  }

  public void registerListener(String location, String extension, Object filter, Object options,
                               MOChangeListener listener, boolean remote)
  {
    _listeners.add(new Registration(location, extension, listener));
  }

  /**
   * @return the listener when it was registered for the location and extension, else null
   */
  public MOChangeListener unregisterListener(String location, String extension, Object filter, Object options,
                                             MOChangeListener listener, boolean remote)
  {
    for (Registration r : _listeners)
    {
      if (r._location.equals(location) && r._extension.equals(extension) && r._listener == listener)
      {
        _listeners.remove(r);
        return listener;
      }
    }
    return null;
  }

  public void registerSandboxChangeListener(NamePattern pattern, SandboxChangeListener listener)
  {
    _sandboxListeners.put(listener, pattern);
  }

  public void unregisterSandboxChangeListener(NamePattern pattern, SandboxChangeListener listener)
  {
    _sandboxListeners.remove(listener, pattern);
  }

  /**
   * Tells the listeners about the changes; used by the store instance after a flush or rescan.
   */
  public void __fire(MDSInstance instance, List<MOChange> changes)
  {
    for (MOChange change : changes)
    {
      String name = change.getMOReference().getName();
      for (Registration r : _listeners)
      {
        if (name.startsWith(r._location) && name.endsWith("." + r._extension))
          r._listener.metadataObjectChanged(new MOChangeEvent(change), instance);
      }
    }
  }

  /**
   * Tells the sandbox listeners whose pattern matches the sandbox about its change.
   */
  public void __fireSandbox(MDSInstance instance, String sandboxName, SandboxChangeEvent event)
  {
    for (Map.Entry<SandboxChangeListener, NamePattern> e : new ArrayList<>(_sandboxListeners.entrySet()))
    {
      if (e.getValue().__matches(sandboxName))
        e.getKey().sandboxChanged(event, instance);
    }
  }

  private static final class Registration
  {
    private Registration(String location, String extension, MOChangeListener listener)
    {
      _location = location;
      _extension = extension;
      _listener = listener;
    }

    private final String _location;
    private final String _extension;
    private final MOChangeListener _listener;
  }

  private final List<Registration> _listeners = new CopyOnWriteArrayList<Registration>();
  private final Map<SandboxChangeListener, NamePattern> _sandboxListeners =
    new ConcurrentHashMap<SandboxChangeListener, NamePattern>();

  private static final Map<MDSInstance, NotificationManager> _MANAGERS =
    new ConcurrentHashMap<MDSInstance, NotificationManager>();
}
