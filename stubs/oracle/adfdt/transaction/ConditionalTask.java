// Stand-in for the design-time transaction condition.
package oracle.adfdt.transaction;

public interface ConditionalTask
{
  boolean isConditionSatisfied();
}
