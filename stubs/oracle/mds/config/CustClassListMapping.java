// Stand-in for the store's mapping of names to customization classes (none exists here).
package oracle.mds.config;

import oracle.mds.cust.CustClassList;

public abstract class CustClassListMapping
{
  public abstract String getNamespace();

  public abstract String getLocalName();

  public abstract String getNamePattern();

  public abstract CustClassList getCustClassList();
}
