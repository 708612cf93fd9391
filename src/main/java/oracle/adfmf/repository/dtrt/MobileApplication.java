package oracle.adfmf.repository.dtrt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;

//Expose a class "MobileApplication" that's a wrapper around the content repository,
//with the main goal of providing access to that application's mobile projects.
public final class MobileApplication {
  
  /**
   * Constructs a mobile accessor to a content repository localized for an
   * application name.
   * 
   * @param application the application id of the content repository
   * @return accessor to a content repository localized for the application
   * @throws ApplicationNotFoundException if the application cannot be found
   */
  public final static MobileApplication create(final String application) throws ApplicationNotFoundException {
    // Throws ApplicationNotFoundException when no provider is bound or the provider returns no
    // repository for the id.
    return new MobileApplication(application);
  }

  /**
   * Constructs a mobile accessor to a content repository.
   * 
   * @param repository the content provider that provides resource loading
   * @return accessor to the content repository
   */
  public final static MobileApplication create(final ContentRepository repository) {
    // The repository is not checked for null here; a null only fails later, when the repository is
    // first used.
    return new MobileApplication(repository);
  }

  /**
   * Returns the mobile projects that exist in the application
   * 
   * @return the mobile projects that exist in the application. GUARANTEED not to
   *         be null.
   */
  public Collection<MobileProject> getProjects() {
    // The project list is built lazily and cached until refresh clears it.
    Collection<MobileProject> allProjects = _projectsRef.get();
    if (allProjects == null) {
      // note: for multiple setters, the first one in wins!
      allProjects = _buildProjects();
      // Two threads may both build a list. Only the first one stored is kept, and the other thread
      // discards its own and rereads the winner.
      boolean inserted = _projectsRef.compareAndSet(null, allProjects);
      if (inserted)
        return allProjects;
      else
        allProjects = getProjects();
    }
    return allProjects;
  }

  /**
   * Returns a mobile project given a name lookup
   * 
   * @param name the name of the project we want to look for
   * @return a mobile project given a name lookup
   */
  public MobileProject getProject(String name) {
    
    // Null is rejected up front because the loop would otherwise throw from name.equals.
    if (name == null)
      throw new IllegalArgumentException("Name for lookup cannot be null.");
    
    for (MobileProject proj : getProjects()) {
      // The name match is exact and case-sensitive. If no project matches, the method returns null
      // rather than throwing.
      if (name.equals(proj.getName()))
        return proj;
    } // for
    
    return null;
  } // getProject

  /**
   * Returns the content repository that this ADF Mobile application encapsulates.
   * @return the content repository for this application.
   */
  public ContentRepository getContentRepository() {
    return this._repos;
  }

  /**
   * Returns the id for this mobile application
   * @return the id of the application for this mobile application
   */
  public String getApplicationId() {
    return this._repos.getApplicationId();
  } // getApplicationId

  /**
   * Returns the ResourceSet view of all the resources of the application
   * @return the ResourceSet for the application's resources
   */
  public ResourceSet getResources() {
    return this._appSources;
  } // getResources

  /**
   * Clears the internal cache of the current state of the content repository
   */
  public void refresh() {
    // Only the project cache is cleared. The repository and the application-wide ResourceSet are
    // kept.
    this._projectsRef.set(null);
  } // refresh

  /**
   * Builds the mobile projects found in the content repository
   *
   * @return the mobile projects
   */
  private Collection<MobileProject> _buildProjects() {

    Collection<MobileProject> projects = new ArrayList<MobileProject>();
    Collection<String> resources = this._repos.getResourceListing();
    Set<String> foundProjects = new HashSet<String>(10);
    
    // Only paths that have something below the project directory count. "/Projects/p/x" splits
    // into "", "Projects", "p", "x", so its length of 4 passes the check; "/Projects/p" has length
    // 3 and is skipped.
    for (String path : resources) {
      /* Project resources have paths of the form
       *   /Projects/<project name>/<dir>/...
       * so pathParts[1] is "Projects" and pathParts[2] is the project name.
       */
      String[] pathParts = path.split("/");
      if (pathParts.length > 3 && MobileProject.__MAA_PROJECTS_DIR.equals(pathParts[1])) {
        String projectName = pathParts[2];
        // expect paths like: /Projects/<projectname>/{src|public_html}/<sub-path>
        // and we are only trying to find the project names

        if (!foundProjects.contains(projectName)) {
          foundProjects.add(projectName);
          projects.add(new MobileProject(this, projectName));
        } // if
      } // if
    } // for
    // Returned as read-only, since this list is shared by every caller through the cache.
    return Collections.unmodifiableCollection(projects);
  } // _buildProjects

  private MobileApplication(ContentRepository repos) {
    super();
    this._repos = repos;
    // The empty prefix makes this set cover every resource in the repository.
    this._appSources = new ResourceSet(this._repos, "");
  }

  private MobileApplication(String application) throws ApplicationNotFoundException {
    ContentRepository repos = ContentRepository.get(application);
    if (repos == null)
      throw new ApplicationNotFoundException("Application '" + application + "' not found.");

    this._repos = repos;
    this._appSources = new ResourceSet(this._repos, "");
  }  // app constructor

  private final AtomicReference<Collection<MobileProject>> _projectsRef = new AtomicReference<Collection<MobileProject>>();
  private final ContentRepository _repos;
  private final ResourceSet _appSources;
}
