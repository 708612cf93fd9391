// Stand-in for the framework's flush listener.
package oracle.adf.share.mds;

public interface MDSTransResetListener
{
  void postSuccessfulFlush(MDSTransContext context);

  void postFlushException(MDSTransContext context);

  Object getClientContext();
}
