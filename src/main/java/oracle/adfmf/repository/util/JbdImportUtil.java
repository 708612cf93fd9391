package oracle.adfmf.repository.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Imports Java Bean Definition files for REST data controls into the repository, reading each
 * control's describe url from the connections resource.
 */
public class JbdImportUtil {

  public static final String JAVA_BEAN_DEFINITIONS_DIR =
    "/Projects/ApplicationController/adfmsrc/application/jbd";

  /**
   * Creates a new JbdImportUtil 
   * 
   * @param cr content repository
   * @param dataControlsResourcePath data controls resource inside
   *                                 the content repository with 
   *                                 the REST data control configurations
   * @param connectionsResourcePath connections resource inside
   *                        the content repository with the 
   *                        connection references for the DCX
   * @param javaBeanDefinitionsPath target directory inside the content
   *                                repository where the Java bean
   *                                resources are saved
   * @return JbdImportUtil for the given resources.
   * @throws Exception
   */
  public static JbdImportUtil create(final ContentRepository cr,
                                     final String dataControlsResourcePath, 
                                     final String connectionsResourcePath, 
                                     final String javaBeanDefinitionsPath)
    throws Exception {
    return new JbdImportUtil(cr,
                             dataControlsResourcePath,
                             connectionsResourcePath,
                             javaBeanDefinitionsPath);
  }

  /**
   * Imports the Java Bean Definition files for a single REST data control.
   * @param restDataControlName
   * @throws Exception
   */
  public void importJbdResources(final String restDataControlName) throws Exception {
    // Chain: control name, then its Describe ConnectionName, then the Reference url. A null
    // connections path when this was created makes getConnectionsResource return null here.
    _importJavaBeanDefinitions(restDataControlName,
                               _dataControlsResource.getConnectionsResource().getDescribeUrlValue(_dataControlsResource.getConnectionName(restDataControlName)));
  }

  /**
   * Imports the Java Bean Definition (*.jbd) files for every REST data control
   * in the data controls resource.  Assumes that there are existing
   * connection references for the exposed REST data controls.
   * @throws Exception
   */
  public void importJbdResources() throws Exception {

    // Matches the local tag name RestDataControl. The loop below is skipped when the list is
    // empty.
    NodeList nodeList = _dataControlsResource.getDocument().getDocumentElement().getElementsByTagName("RestDataControl");
    if (nodeList.getLength() > 0) {

      for (int i = 0; i < nodeList.getLength(); i++) {

        // The id attribute is read with a null namespace, in the same way DataControlsResource
        // writes it.
        String restDataControlName = DomUtils.getAttributeNS(nodeList.item(i), null, "id");

        _importJavaBeanDefinitions(restDataControlName,
                                   _dataControlsResource.getConnectionsResource().getDescribeUrlValue(_dataControlsResource.getConnectionName(restDataControlName)));
      }      
    }
  }  

  /**
   * Sets a temp directory to use for transient files. If not set, 
   * this class will attempt to use javax.servlet.context.tempdir of the 
   * servlet if running in server mode or the java.io.tmpdir system property.
   * @param tempDir directory to use as a temp directory
   * @return this JbdImportUtil
   */    
  public JbdImportUtil setTempDir(final File tempDir) {
    _tempDir = tempDir;
    return this;
  }  

  /**
   * @return the javaBeanDefinitionsDir
   */
  protected String getJavaBeanDefinitionsDir() {
    return _javaBeanDefinitionsDir;
  }

  /**
   * Fetch the describe url into a new temp directory as the control's XML file, import the Java
   * Bean definition files found there into the target directory in the content repository, then
   * remove the temp directory.
   */
  private void _importJavaBeanDefinitions(final String dataControlName,
                                          final String describeUrl) throws Exception {

    // A 16-character random suffix gives each import its own directory under the temp dir, so two
    // concurrent imports do not share files.
    File javaBeanDefinitionTempDirectory =
      new File(getTempDir(), "jbdTempDir" + RepositoryInternalUtils.createRandomString(16));
    javaBeanDefinitionTempDirectory.mkdir();
    try {
      ResourceUtils.copy(new URL(describeUrl).openStream(),
                         new FileOutputStream(new File(javaBeanDefinitionTempDirectory, dataControlName + ".xml")));
      File[] outputFileArray = javaBeanDefinitionTempDirectory.listFiles();
      for (int i = 0; i < outputFileArray.length; i++) {
        String fileName = outputFileArray[i].getName();
        _importJbdResource(fileName,
                           new FileInputStream(outputFileArray[i]));
      }
    } finally {
      // Runs even when an import fails. Only plain files directly inside the directory are deleted
      // before the directory itself; a non-empty subdirectory would make the final delete fail.
      if (_DELETE_TEMP_FILES) {
        File[] deleteTempFileArray = javaBeanDefinitionTempDirectory.listFiles();
        for (int i = 0; i < deleteTempFileArray.length; i++) {
          deleteTempFileArray[i].delete();
        }
        javaBeanDefinitionTempDirectory.delete();
      }
    }
  }

  /**
   * Import the resource given by the inputstream into the content
   * repository under the Java bean definitions directory
   * @param name
   * @param inputStream
   *
   * @throws Exception
   */
  private void _importJbdResource(final String name,
                                  InputStream inputStream) throws  Exception {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // External entities, external DTD loading and entity expansion are turned off before parsing
    // the input.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    
    Document inputStreamDocument = null;
    try {
      inputStreamDocument = dbf.newDocumentBuilder().parse(inputStream);
    } catch (Exception ex) {
      throw new Exception("error during parsing of input stream for" + name, ex);
    }
    
    if (inputStreamDocument != null) {

      ContentRepository cr = _dataControlsResource.getContentRepository();
      JavaBeanResource javaBeanResource = 
        JavaBeanResource.create(cr, 
                                getJavaBeanDefinitionsDir() +
                                "/" +
                                name);

      Document javaBeanDocument = javaBeanResource.getDocument();

      // A new resource gets the parsed root appended; otherwise the existing
      // root element is replaced with the parsed one.

      if (javaBeanResource.getXmlResource().isNew()) {
        javaBeanDocument.appendChild(javaBeanDocument.importNode(inputStreamDocument.getDocumentElement(),
                                                               true));
      } else {
        javaBeanDocument.replaceChild(javaBeanDocument.importNode(inputStreamDocument.getDocumentElement(),
                                                                 true),
                                       javaBeanDocument.getDocumentElement());
      }
      javaBeanResource.save();
    } else {
      throw new RuntimeException("null document returned from parsing input stream");
    }
  }

  /**
   * If _tempDir is set, that is used. 
   * If _tempDir is not set, a temp dir is obtained using the servlet context if 
   * running in server mode. If not running in server mode the java.io.tmpdir system property
   * is used.
   * @return directory to use for a temp directory
   * @throws Exception
   */
  protected File getTempDir() throws Exception {

    // The resolved directory is cached in _tempDir. A value given to setTempDir takes precedence,
    // and the lookups happen at most once.
    if (_tempDir == null) {
      ServletContext sc = RepositoryInternalUtils.getServletContext();
      if (sc != null) {
        // In server mode, the absence of this servlet attribute is an error; the code does not
        // fall back to java.io.tmpdir.
        _tempDir = (File)sc.getAttribute("javax.servlet.context.tempdir");
        if (_tempDir == null) {
          throw new Exception("Error creating temp directory - javax.servlet.context.tempdir not defined.");
        }
      } else {
        String tempDirString = System.getProperty("java.io.tmpdir");
        if (tempDirString == null) {
          throw new Exception("Error creating temp directory - system property java.io.tmpdir not defined.");
        } else {
          _tempDir = new File(tempDirString);
        }
      }
    }
    return _tempDir;
  }  

  /*
   * Constructor
   */
  private JbdImportUtil(final ContentRepository cr,
                        final String dataControlsResourcePath,
                        final String connectionsResourcePath,
                        final String javaBeanDefinitionsPath) throws Exception {
    // A null ws mgr assembly path is passed, so imports never add policy sets.
    _dataControlsResource = 
      DataControlsResource.create(cr, 
                                  dataControlsResourcePath,
                                  connectionsResourcePath,
                                  null);
    _javaBeanDefinitionsDir = javaBeanDefinitionsPath;
  }

  /**
   * When this is false, temp directories are left on disk after import.
   */
  private static boolean _DELETE_TEMP_FILES = true;
  
  private final DataControlsResource _dataControlsResource;
  private final String _javaBeanDefinitionsDir;
  private File _tempDir;
}
