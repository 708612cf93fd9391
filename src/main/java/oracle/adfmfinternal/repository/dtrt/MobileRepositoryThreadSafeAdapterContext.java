/*
 * Installs one shared adapter context in place of the current global one and lets each thread
 * point it at its own context. getConnectionContext and getURL forward to the thread's context
 * when one is set, or else to the context that was replaced. A thread's value stays until
 * clearCurrentContext is called, so setCurrentContext should be paired with clearCurrentContext.
 */
package oracle.adfmfinternal.repository.dtrt;

import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;

import oracle.adf.model.adapter.DTContext;

/**
 * Adapter context that delegates to a per-thread context when one is set,
 * and otherwise to the context it replaced.
 */
public class MobileRepositoryThreadSafeAdapterContext extends DTContext {

    /**
     * The lock makes the check and the replacement one step, so two threads calling at once cannot
     * both install a wrapper; later calls return the installed instance.
     */
    public static final MobileRepositoryThreadSafeAdapterContext ensureInstalled() {
        _INSTALL_LOCK.lock();
        try {
            DTContext existingContext = DTContext.getInstance();
            if (existingContext instanceof MobileRepositoryThreadSafeAdapterContext) {
                return (MobileRepositoryThreadSafeAdapterContext)existingContext;
            }
            MobileRepositoryThreadSafeAdapterContext replacement = 
                new MobileRepositoryThreadSafeAdapterContext(existingContext);
            DTContext.setCurrentContextImpl(replacement);
            return replacement;
        } finally {
            _INSTALL_LOCK.unlock();
        }
    }
    
    public void setCurrentContext(DTContext context) {
        _activeContext.set(context);
    }
    
    public void clearCurrentContext() {
        _activeContext.set(null);
    }

    @Override
    public Context getConnectionContext() throws Exception {
        DTContext ctx = _activeContext.get();
        if (ctx != null) {
            return ctx.getConnectionContext();
        } else {
            return _proxy.getConnectionContext();
        }
    }

    @Override
    public URL getURL(String path) {
        DTContext ctx = _activeContext.get();
        if (ctx != null) {
            return ctx.getURL(path);
        } else {
            return _proxy.getURL(path);
        }        
    }
    
    private MobileRepositoryThreadSafeAdapterContext(DTContext proxy) {
        _proxy = proxy;
    }
    
    public static final ReentrantLock _INSTALL_LOCK = 
        new ReentrantLock();
    
    /* Used when no context is set for the current thread */
    private final DTContext _proxy;
    
    /**
     * Each thread sees only the context it set itself; a thread that never set one sees null and
     * uses _proxy.
     */
    private final ThreadLocal<DTContext> _activeContext =
        new ThreadLocal<DTContext>();
}
