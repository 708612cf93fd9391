// Stand-in for the store's kinds of document change.
package oracle.mds.change;

public enum ChangeType
{
  CREATE,
  UPDATE,
  DELETE
}
