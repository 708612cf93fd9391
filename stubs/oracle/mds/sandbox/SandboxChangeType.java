// Stand-in for the store's kinds of sandbox change.
package oracle.mds.sandbox;

public enum SandboxChangeType
{
  SANDBOX_DESTROYED
}
