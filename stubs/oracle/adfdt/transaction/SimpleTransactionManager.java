// Stand-in for the design-time transaction manager: runs each task directly.
package oracle.adfdt.transaction;

public class SimpleTransactionManager
{
  public void runTaskUnderTransaction(String name, Task task)
  {
    task.run();
  }

  public Object fetchUnderTransaction(String name, FetchingTask task)
  {
    return task.fetch();
  }

  public void runTaskUnderTransactionForCondition(String name, ConditionalTask condition, Task task)
  {
    if (condition.isConditionSatisfied())
      task.run();
  }
}
