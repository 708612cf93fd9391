// Stand-in for the store's description of one document change.
package oracle.mds.change;

import oracle.mds.core.MOReference;

public class MOChange
{
  public MOChange(ChangeType changeType, MOReference reference)
  {
    _changeType = changeType;
    _reference = reference;
  }

  public ChangeType getChangeType()
  {
    return _changeType;
  }

  public MOReference getMOReference()
  {
    return _reference;
  }

  private final ChangeType _changeType;
  private final MOReference _reference;
}
