// Stand-in for the design-time transaction task.
package oracle.adfdt.transaction;

public interface Task
{
  void run();
}
