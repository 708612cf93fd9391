/*
 * Creates the content repository provider when the faces application is configured and destroys it
 * again on shutdown. init ignores contexts that are not servlet contexts, then runs initImpl
 * inside an ADFContextTask so that an ADF context is current during creation. When a provider
 * results, init keeps a weak reference to the ExternalContext and sets a flag. destroy does
 * nothing unless that flag is set; if the reference has been cleared, it only logs a warning.
 */
package oracle.adfmfinternal.repository.config;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.servlet.ServletContext;

import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmfinternal.repository.ContentRepositoryAccess;
import oracle.adfmfinternal.repository.util.ADFContextTask;

import org.apache.myfaces.trinidad.config.Configurator;

public final class ContentRepositoryConfigurator extends Configurator
{
  public void init(final ExternalContext ec)
  {
    final Object servletContext = ec.getContext();

    // ensureCreated needs a ServletContext, so any other kind of context gets no repository and
    // destroy later stays a no-op.
    if (!(servletContext instanceof ServletContext))
      return;

    new ADFContextTask()
    {
      protected void performTask(Object context, Object session, Object request, Object response)
      {
        initImpl(ec);
      }
    }.run(ec.getContext(), ec.getSession(false), ec.getRequest(), ec.getResponse());
  }

  public void destroy()
  {
    if (!_hasProvider)
      return;

    final ExternalContext ec = _externalContextReference.get();
    if (ec == null)
    {
      _LOGGER.warning("Unable to successfully destroy the mobile repository due to lost reference of external context.");
      return;
    }

    new ADFContextTask()
    {
      protected void performTask(Object context, Object session, Object request, Object response)
      {
        destroyImpl(ec);
      }
    }.run(ec.getContext(), ec.getSession(false), ec.getRequest(), ec.getResponse());
  }

  protected void initImpl(ExternalContext ec)
  {
    ServletContext sc = (ServletContext) ec.getContext();
    ContentRepositoryProvider crProvider = ContentRepositoryAccess.ensureCreated(sc);

    if (crProvider != null)
    {
      // The reference is weak, so this configurator does not keep the external context alive;
      // destroy needs it to rebuild the ADF context for teardown.
      _externalContextReference = new WeakReference<ExternalContext>(ec);
      _hasProvider = true;
    }
  }

  protected void destroyImpl(ExternalContext ec)
  {
    if (_hasProvider)
    {
      ServletContext sc = (ServletContext) ec.getContext();

      ContentRepositoryAccess.destroy(sc);
    }
  }

  /**
   * Both fields are volatile because init and destroy may run on different threads.
   */
  private volatile WeakReference<ExternalContext> _externalContextReference;
  private volatile boolean _hasProvider = false;

  private static final Logger _LOGGER = Logger.getLogger(ContentRepositoryConfigurator.class.getName());
}
