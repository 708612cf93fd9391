package oracle.adfmf.repository.dtrt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Resource;

/**
 * Resources below a given prefix of the content repository. Provides get and
 * getOrCreate methods and does prefix-relative lookups.
 * 
 */
public final class ResourceSet {

  /**
   * Returns a {@code Resource} given a relative path as an argument. This method
   * will use slashes and assume that a leading slash just means path.
   * 
   * @param relativePath the relative path of the resource you are looking for
   * @return the resource or {@code null}
   */
  public Resource get(String relativePath) {

    // A leading slash is optional: "a" and "/a" both resolve to prefix + "/a". A null path throws
    // NullPointerException.
    final String lookup = 
        this._resourcePrefix + (relativePath.startsWith("/") ? relativePath : "/" + relativePath);
     
    return this._repos.getResource(lookup);
  } // get

  /**
   * Builds the path the same way as get, but delegates to getOrCreateResource, which can return a
   * new in-memory resource instead of null.
   */
  public Resource getOrCreate(String relativePath) {

    final String lookup = 
        this._resourcePrefix + (relativePath.startsWith("/") ? relativePath : "/" + relativePath);
    
    return this._repos.getOrCreateResource(lookup);
  } // getOrCreate

  /**
   * Returns the relative path of a resource path
   * 
   * @param resource the resource for which you want to get a path
   * @return the relative path of a resource path or {@code null}. will return
   *         null is the resource path starter doesn't match
   */
  public String getRelativePath(Resource resource) {
    String path = resource.getPath();
    // This is a plain string prefix test, so "/Projects/p/src" also matches "/Projects/p/srcX/a".
    // The relative paths it returns keep their leading slash.
    if (path.startsWith(this._resourcePrefix))
      return path.substring(this._resourcePrefix.length());
    
    return null;
  } // getRelativePath

  /**
   * Returns a list of resources located in prefixLocation. The values are
   * returned as relative paths.
   * 
   * @return the list relative paths for all resources in prefix
   */
  public Collection<String> getResourceListing() {
    Collection<String> allResources = this._repos.getResourceListing();
    ArrayList<String> relativeFiles = new ArrayList<String>();
    // The whole repository listing is scanned on every call, and matches use the same plain prefix
    // test as getRelativePath.
    for (String resourcePath : allResources)
      if (resourcePath.startsWith(this._resourcePrefix))
        relativeFiles.add(resourcePath.substring(this._resourcePrefix.length()));

    return Collections.unmodifiableCollection(relativeFiles);
  } // getResourceListing

  ResourceSet(ContentRepository repos, String resourcePrefix) {
    super();
    this._repos = repos;
    this._resourcePrefix = resourcePrefix;
  }
  
  private final ContentRepository _repos;
  private final String _resourcePrefix;
}
