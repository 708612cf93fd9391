/*
 * Extends SimpleTransactionManager so that each task run, conditional task run or fetch is
 * followed by saving the backing resource document. The constructor accepts only XML resources. A
 * failed save is rethrown as BindingCreationCancelledException after the task itself has already
 * run, and a fetched value is returned only once the save succeeds.
 */
package oracle.adfmfinternal.repository.dtrt;

import oracle.adfdt.model.binding.BindingCreationCancelledException;
import oracle.adfdt.transaction.ConditionalTask;
import oracle.adfdt.transaction.FetchingTask;
import oracle.adfdt.transaction.SimpleTransactionManager;
import oracle.adfdt.transaction.Task;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.exception.UpdateException;

/**
 * <p>
 * A <code>TransactionManager</code> used for accessing databound resources
 * from a mobile repository.
 * </p>
 * <p>
 * This implementation delegates to <code>SimpleTransactionManager</code>
 * and saves the resource document after each task.
 * </p>
 */
public final class MobileRepositoryTransactionManager 
    extends SimpleTransactionManager {
    @Override
    public void runTaskUnderTransaction(String txname, 
                                        Task task) {
        super.runTaskUnderTransaction(txname, task);
        try {
            _resource.saveDocument();
        } catch (UpdateException ue) {
            // Wrapping the checked UpdateException in this exception lets the failure leave a
            // method whose signature declares no checked exceptions.
            throw new BindingCreationCancelledException(ue);
        }
    }

    @Override
    public Object fetchUnderTransaction(String txname, 
                                        FetchingTask task) {
        Object retval = super.fetchUnderTransaction(txname, task);
        try {
            _resource.saveDocument();
        } catch (UpdateException ue) {
            throw new BindingCreationCancelledException(ue);
        }
        
        return retval;
    }

    @Override
    public void runTaskUnderTransactionForCondition(String txName, 
                                                    ConditionalTask condition,
                                                    Task task) {
        // The save follows the call whatever the condition decided, so the document is written
        // even if the task did not run.
        super.runTaskUnderTransactionForCondition(txName, condition, task);
        try {
            _resource.saveDocument();
        } catch (UpdateException ue) {
            throw new BindingCreationCancelledException(ue);
        }
    }

    /**
     * Passing a non-XML resource fails here, before any transaction work, with
     * IllegalArgumentException.
     */
    public MobileRepositoryTransactionManager(Resource resource) {
        if (!resource.isXml()) {
            throw new IllegalArgumentException(
                "Resource must be an xml document.");
        }
        
        _resource = resource;
    }
    
    private final Resource _resource;
}
