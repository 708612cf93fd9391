package oracle.adfmf.repository.plugin.service;

import java.util.List;

/**
 * Contract for working inside named sandboxes of the content repository. All four operations
 * report failures through SandboxException or its SandboxAccessException subtype, so callers can
 * catch the base type alone.
 */
public abstract class SandboxService {

  /**
   * Enter the named sandbox for the logged in user.
   * 
   * @param sandboxName identifies a "child" or "variation" of the content repository
   * @throws SandboxException
   */
  public abstract void enterSandbox(final String sandboxName) throws SandboxException;

  /**
   * Leave the sandbox currently in use.
   * 
   * @throws SandboxException
   */
  public abstract void leaveCurrentSandbox() throws SandboxException;

  /**
   * List available sandboxes.
   * 
   * @return List<String> - names of the sandboxes available to access
   * @throws SandboxException
   */
  public abstract List<String> listSandboxes() throws SandboxException;

  /**
   * Approve and commit the work in this sandbox
   * 
   * @param sandboxName the name of the sandbox
   * @return true if committed ok, false otherwise
   * @throws SandboxException
   */
  public abstract boolean acceptSandbox(String sandboxName) throws SandboxException;


  /**
   * Checked base exception for every sandbox operation. It is static, so it can be created and
   * thrown without an instance of the enclosing service.
   */
  public static class SandboxException extends Exception {

    /**
     * Construct SandboxException
     * 
     * @param msg error message
     */
    public SandboxException(final String msg) {
      super(msg);
    }

    /**
     * Construct SandboxException
     *
     * @param msg error message     
     * @param t chained throwable
     */
    public SandboxException(final String msg, final Throwable t) {
      super(msg, t);
    }

    /**
     * Construct SandboxException
     * 
     * @param t chained throwable
     */
    public SandboxException(final Throwable t) {
      super(t);
    }
  }

  /**
   * Subtype of SandboxException, so any handler for SandboxException also catches this one; a
   * handler for this type must come first where both are caught.
   */
  public static class SandboxAccessException extends SandboxException {

    /**
     * Construct SandboxAccessException
     * 
     * @param msg error message
     */
    public SandboxAccessException(final String msg) {
      super(msg);
    }

    /**
     * Construct SandboxAccessException
     *
     * @param msg error message     
     * @param t chained throwable
     */
    public SandboxAccessException(final String msg, final Throwable t) {
      super(msg, t);
    }

    /**
     * Construct SandboxAccessException
     * 
     * @param t chained throwable
     */
    public SandboxAccessException(final Throwable t) {
      super(t);
    }

  }
}
