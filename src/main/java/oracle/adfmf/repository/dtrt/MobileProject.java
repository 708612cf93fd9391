package oracle.adfmf.repository.dtrt;

import oracle.adfmf.repository.ContentRepository;

/**
 * A helper class that exposes the maa project content as resource sets.
 * Assumes the maa project directory structure for easier manipulation of the
 * project structure
 * 
 */
public final class MobileProject {

  /**
   * @return the name of the mobile project.
   */
  public String getName() {
    return this._name;
  } // getName()

  /**
   * @return the mobile application this project belongs to.
   */
  public MobileApplication getApplication() {
    return this._application;
  }

  /**
   * Returns the src (native artifacts) source resources required by this
   * project.
   * 
   * @return the source (native artifacts) resources required by this project.
   */
  public ResourceSet getSourceResources() {
    return this._srcLoader;
  } // getSourceResources

  /**
   * Returns the webapp (JavaScript and HTML artifacts) resources required by
   * this project.
   * 
   * @return the webapp (JavaScript and HTML artifacts) resources required by
   *         this project.
   */
  public ResourceSet getWebappResources() {
    return this._webappLoader;
  } // getWebappResources()

  /**
   * Returns the model artifacts required by this project.
   * 
   * @return the model artifacts required by this project.
   */
  public ResourceSet getModelResources() {
    return _modelLoader;
  } // getModelResources

  /**
   * Assemble project resource loader
   */
  MobileProject(MobileApplication application, String name) {
    super();
    this._application = application;
    this._name = name;

    // Example: a project named "p" gives the prefix "/Projects/p/", so the source set is rooted at
    // "/Projects/p/src".
    final String sharedPrefix = "/" + MobileProject.__MAA_PROJECTS_DIR + "/" + name + "/";

    ContentRepository cr = this._application.getContentRepository();
    this._srcLoader = new ResourceSet(cr, sharedPrefix + MobileProject._MAA_PROJECTS_SRC_DIR);
    this._webappLoader = new ResourceSet(cr, sharedPrefix + _MAA_PROJECTS_WEBAPP_DIR);
    // These prefixes have no trailing slash. ResourceSet adds the slash, so a lookup for "a.xml"
    // in the model set becomes "/Projects/p/adfmsrc/a.xml".
    this._modelLoader = new ResourceSet(cr, sharedPrefix + _MAA_PROJECTS_MODEL_DIR);
  } // constructor

  private final MobileApplication _application;
  private final String _name;
  private final ResourceSet _srcLoader;
  private final ResourceSet _webappLoader;
  private final ResourceSet _modelLoader;

  // constants
  final static String __MAA_PROJECTS_DIR = "Projects";
  // Project resource folder definitions
  private static final String _MAA_PROJECTS_SRC_DIR = "src";
  private static final String _MAA_PROJECTS_WEBAPP_DIR = "public_html";
  private static final String _MAA_PROJECTS_MODEL_DIR = "adfmsrc";
}
