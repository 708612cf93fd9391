package oracle.adfmf.repository.permission;

import java.security.Permission;

import oracle.adf.share.security.authorization.ADFPermission;

/**
 * Defines security permissions for use with the ADF Mobile content repository.
 * <p>
 * Currently supported is the {@code ContentRepositoryPermission#ACCESS_REST_CATALOG} 
 * object, which is used to secure access to the ADF Mobile REST API.
 *
 */
public final class ContentRepositoryPermission extends ADFPermission {
    
    //PUBLIC TARGETS
    public static final String TARGET_REST = "rest";
    
    //PUBLIC ACTIONS
    public static final String ACTION_REST_CATALOG = "catalog";
    
    /**
     * Permission required for accessing the ADF Mobile REST API.
     */
    public static final Permission ACCESS_REST_CATALOG = new ContentRepositoryPermission(TARGET_REST, ACTION_REST_CATALOG);
    
    /**
     * Targets and actions are passed unchanged to ADFPermission. ACCESS_REST_CATALOG uses target
     * "rest" with action "catalog".
     */
    public ContentRepositoryPermission(String name,
                                       String actions) {
        super(name, actions);
    }
    
    private static final long serialVersionUID = 1L;
}
