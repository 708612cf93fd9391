// Stand-in for the store's session isolation levels.
package oracle.mds.core;

public enum IsolationLevel
{
  READ_COMMITTED
}
