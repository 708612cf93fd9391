// Stand-in for the design-time transaction task that fetches a value.
package oracle.adfdt.transaction;

public interface FetchingTask
{
  Object fetch();
}
