// Stand-in for the store's restricted session handed to customization classes.
package oracle.mds.core;

public final class RestrictedSession
{
  RestrictedSession()
  {
  }
}
