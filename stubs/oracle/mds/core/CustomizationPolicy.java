// Stand-in for the store's customization policies: none is configured.
package oracle.mds.core;

public enum CustomizationPolicy
{
  NONE
}
