// Stand-in for the framework's factory of store session options.
package oracle.adf.share.mds;

import oracle.mds.core.SessionOptions;

public interface SessionOptionsFactory
{
  SessionOptions createSessionOptions(SessionOptions defaultSessionOptions);
}
