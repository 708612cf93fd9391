// Stand-in for the store's query factory.
package oracle.mds.query;

import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;

public final class QueryFactory
{
  /**
   * A query over the flushed mainline documents.
   */
  public static MOQuery createMOQuery(MDSInstance instance, Condition condition)
  {
    return new MOQuery(instance.__list(condition.__folder(), null, null), condition);
  }

  /**
   * A query over the documents as the session sees them.
   */
  public static MOQuery createMOQuery(MDSSession session, Condition condition)
  {
    return new MOQuery(session.__list(condition.__folder()), condition);
  }

  private QueryFactory()
  {
  }
}
