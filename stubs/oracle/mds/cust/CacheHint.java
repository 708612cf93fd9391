// Stand-in for the store's cache hints of customization classes.
package oracle.mds.cust;

public enum CacheHint
{
  ALL_USERS,
  MULTI_USER
}
