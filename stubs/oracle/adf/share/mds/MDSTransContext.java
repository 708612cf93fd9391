// Stand-in for the framework's flush outcome handed to flush listeners.
package oracle.adf.share.mds;

public class MDSTransContext
{
  MDSTransContext(Throwable exception)
  {
    _exception = exception;
  }

  public Throwable getException()
  {
    return _exception;
  }

  private final Throwable _exception;
}
