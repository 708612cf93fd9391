/*
 * Holds the string constants shared across the repository code. They include servlet init
 * parameter names, adf-config keys and XML namespaces, repository path prefixes, file names and
 * suffixes, marker strings for absent values, and manifest attribute names. Several constants are
 * built from others, so changing a base value also changes every constant derived from it.
 */
package oracle.adfmfinternal.repository;

public final class RepositoryConstants
{
  /**
   * ContentRepositoryAccess reads this servlet init parameter first; its value is matched,
   * ignoring case, against each provider's type annotation.
   */
  public static final String PARAM_KEY_REPOSITORY_TYPE =
    "oracle.adfmf.repository.REPOSITORY_TYPE";

  public static final String PARAM_KEY_DISABLE_AUTO_CATALOG_CACHE =
    "oracle.adfmf.repository.DISABLE_AUTO_CATALOG_CACHE";

  public static final String PARAM_KEY_REPOSITORY_MDS_NAMESPACE =
    "oracle.adfmf.repository.mds.NAMESPACE";

  public static final String PARAM_KEY_REPOSITORY_MDS_LOCATION =
    "oracle.adfmf.repository.mds.LOCATION";

  public static final String MDS_DEFAULT_NAMESPACE = "/mobilerepos";

  public static final String MARKER = "mafmr";

  public static final String DELIM = ".";

  public static final String INFO_DELIM = "__MAFDELIM__";

  public static final String MOBILE_MANIFEST_LOCATION_NO_SLASH =
    "adf/META-INF/maf-application.xml";

  /**
   * Adds a leading slash to the constant above, giving "/adf/META-INF/maf-application.xml".
   */
  public static final String MOBILE_MANIFEST_LOCATION =
    "/" + MOBILE_MANIFEST_LOCATION_NO_SLASH;

  /**
   * These markers are ordinary strings, so a real version, sandbox or cache group spelled the same
   * way cannot be told apart from them.
   */
  public static final String NO_VERSION = "__NO_VERSION__";

  public static final String NO_SANDBOX = "__NO_SANDBOX__";

  public static final String NO_CACHE_GROUP = "__NO_CACHE_GROUP__";

  public static final String REPOS_PROJECT_PATH = "project/";

  public static final String REPOS_SOURCE_PATH = "source/";

  public static final String REPOS_LABELS_PATH = "labels/";

  public static final String REPOS_BIN_PATH = "resource/";

  public static final String REPOS_DEACTIVATED_VERSIONS_PATH =
    "deactivatedVersions/";

  public static final String LATEST_REVISION = "latest";

  public static final String EARLIEST_DIFF_LABEL = "EARLIEST";

  public static final String BOOTSTRAP_DIFF_LABEL = "BOOTSTRAP";

  public static final String PROJ_MD_APP_ID = "id";

  public static final String PROJ_MD_EXT = "mfrp";

  /**
   * Built from PROJ_MD_EXT, so it resolves to "project.mfrp".
   */
  public static final String PROJ_MD_FILENAME = "project." + PROJ_MD_EXT;

  public static final String DEACTIVATED_VERSIONS_EXT = "mfdv";

  public static final String DEACTIVATED_VERSIONS_FILE =
    "deactivatedVersions";

  public static final String RESOURCE_SUFFIX = ".mfrresource";

  public static final String LABEL_INFO_SUFFIX_NO_DOT = "mfrlabel";

  /**
   * Resolves to ".mfrlabel"; renaming LABEL_INFO_SUFFIX_NO_DOT changes both constants.
   */
  public static final String LABEL_INFO_SUFFIX =
    "." + LABEL_INFO_SUFFIX_NO_DOT;

  /**
   * Advanced configuration
   * ---------------------------------
   */
  public static final String REPOSITORY_ADF_CONFIG_NS =
    "http://xmlns.oracle.com/adf/mf/repository/config";

  /**
   * ConfigurationParser stores the trimmed text of the type element under this key.
   * ContentRepositoryAccess reads it only when the init parameter is null or empty.
   */
  public static final String CONFIG_KEY_REPOS_TYPE =
    "MAF_CONFIG_REPOS_TYPE";

  /**
   * ConfigurationParser stores the trimmed namespace and location text from the mds section under
   * this key and the next one.
   */
  public static final String CONFIG_KEY_MDS_NAMESPACE =
    "MAF_CONFIG_MDS_NAMESPACE";
  
  public static final String CONFIG_KEY_MDS_LOCATION =
    "MAF_CONFIG_MDS_LOCATION";
  

  public static final String REPOS_PROJECT_NAMESPACE =
    "http://xmlns.oracle.com/adf/mf/repository/project";
  
  public static final String REPOS_RESOURCE_NAMESPACE =
    "http://xmlns.oracle.com/adf/mf/repository/resource";
  
  public static final String REPOS_LABEL_NAMESPACE =
    "http://xmlns.oracle.com/adf/mf/repository/label";
  
  public static final String PREDICATE_NS =
    "oracle.maf.repository";
  
  public static final String MANIFEST_ATTR_CUSTOMIZATION_VERSION = "customization-version";
  public static final String MANIFEST_ATTR_APPLICATION_VERSION = "version";
  public static final String MANIFEST_ATTR_VERSION_COMPATIBILITY_EXPRESSION = "version-compatibility-expression";
  
  public static final String FILE_CACHE_TEMP_SUBDIR = "mobile-repos-file-cache";
  
  public static enum LabelInfo
  {
    APPLICATION_VERSION,
    CUSTOMIZATION_VERSION,
    CACHE_GROUP,
    DESCRIPTION,
    VERSION_COMPATIBILITY_EXPRESSION;
  }
  
  public static final String LABEL_INFO_SOURCE = "source";
  public static final String LABEL_INFO_APP_ID = "applicationId";
  public static final String LABEL_INFO_VERSION_LABEL = "versionLabel";
  public static final String LABEL_INFO_CACHE_GROUP = "cacheGroup";

  public static final String DEFAULT_CACHE_GROUP = "__DEFAULT__";
  
  public static final String CONNECTIONS_RESOURCE_PATH =
    "adf/META-INF/connections.xml";
  
  public static final String CONNECTIONS_NAMESPACE =
    "http://xmlns.oracle.com/adf/jndi";
  
  public static final String FILE_CACHE_REFERENCE =
    "Reference";

  public static final String FILE_CACHE_FACTORY =
    "Factory";

  public static final String FILE_CACHE_ATTR_NAME =
    "name";
  
  public static final String FILE_CACHE_ATTR_CLASS_NAME =
    "className";
  
  public static final String FILE_CACHE_CHECKSUM =
    "fileCacheChecksum";
  
  
  /**
   * The private constructor stops instantiation, because the class only carries static values.
   */
  private RepositoryConstants() {}
}
