// Stand-in for the store's document change notification.
package oracle.mds.notifications;

import oracle.mds.change.MOChange;

public class MOChangeEvent
{
  MOChangeEvent(MOChange change)
  {
    _change = change;
  }

  public MOChange getMOChange()
  {
    return _change;
  }

  private final MOChange _change;
}
