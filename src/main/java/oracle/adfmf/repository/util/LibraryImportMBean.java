package oracle.adfmf.repository.util;

import java.util.List;

/**
 * LibraryImportMBean is a Managed Bean used to import MAF Libraries and
 * to manage their versions.
 *
 * @see oracle.adfmfinternal.repository.util.LibraryImportMBeanListenerImpl
 */
public interface LibraryImportMBean {
  /**
   * Name under which the bean is registered. The key properties name and type are part of the
   * identity, so clients must use this exact string to find it.
   */
  public static final String MBEAN_NAME =
    "oracle.maf.mbean:name=LibraryImportMBean,type=LibraryImportMBean";

  /**
   * Import a MAF Library
   *
   * @param libraryPath
   */
  public boolean importLibrary(String libraryPath);
  
  /**
   * Import a MAF Library for the given target
   *
   * @param libraryPath
   */
  public boolean importLibrary(String libraryPath, boolean isClient, String targetName);  

  /**
   * Activate all versions of a MAF Library
   *
   * @param libraryResourcePath
   * @param fileSubstitutions Optional string representing an XML-escaped substitution-defs child element of a deploy descriptor
   */
  public List<String> activateVersions(String libraryResourcePath,
                                      String fileSubstitutions);

  /**
   * Deactivate all versions of a MAF Library
   *
   * @param libraryResourcePath
   * @param fileSubstitutions Optional string representing an XML-escaped substitution-defs child element of a deploy descriptor
   */
  public List<String> deactivateVersions(String libraryResourcePath,
                                     String fileSubstitutions);

  /**
   * Return the library version strings available for a MAF Library
   *
   * @param libraryResourcePath
   * @param name
   */                                   
  public List<String> getVersions(String libraryResourcePath, String name);

  /**
   * Initialize the repository (project data available to the mobile application)
   */                                   
  public void initializeRepository();
}
