package oracle.adfmfinternal.repository.mds;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import oracle.adfmf.repository.Reference;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * MDS-based content repository reference.
 * References will change with version, given that you
 * can ask for the version you want.
 * Use openStream() to read the content of the given 
 * reference.
 */
public class MdsReference extends Reference
{
  @Override
  public String getPath()
  {
    return _path;
  }

  /**
   * Gets the timestamp for when this file reference
   * was updated.
   */
  @Override
  public long getTimestamp()
  {
    return _timestamp;
  }

  /**
   * Open an InputStream to read the file content.
   */
  @Override
  public InputStream openStream() throws IOException
  {
    MdsContentRepository repos = _reposRef.get();
    if (repos == null)
      throw new IOException("Could not reach the content repository for this application");
    
    return repos.__openStreamToReference(this);
  }

  /**
   * Returns the content mime-type for this file,
   * based on the file extension. 
   */
  @Override
  public String getContentType()
  {
    return RepositoryInternalUtils.guessContentType(getPath());
  }

  @Override
  public boolean equals(Object other)
  {
    // A sandbox reference and a versioned reference with the same path and timestamp are never
    // equal, because their content versions differ in being null.
    if (other == null || !(other instanceof MdsReference))
      return false;

    MdsReference o = (MdsReference)other;
    
    if (o._timestamp != _timestamp || !o._path.equals(_path))
      return false;

    if (o._contentVersion != null && _contentVersion == null ||
        o._contentVersion == null && _contentVersion != null) {
      return false;
    }
    
    if (o._contentVersion != null) {
      return o._contentVersion.equals(_contentVersion);
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int ret = ((int)(_timestamp ^ (_timestamp >>> 32))) + 
      (_path.hashCode() * 31);
    
    // Sandbox references have a null content version and skip this term, matching equals, which
    // treats two null versions as equal.
    if (_contentVersion != null)
      ret += _contentVersion.hashCode() * 31;

    return ret;
  }

  /*
   * Gets the list of previous versions for this reference, ordered by most recent first.
   * The current version is not part of this list.
   */
  List<MdsReference> getPreviousVersions()
  {
    return _previousVersions;
  }

  /**
   * Gets the content version for this reference.
   * May be null, in the case of a sandbox-based reference.
   * @return content version for this reference.
   */
  MdsContentVersion __getContentVersion()
  {
    return _contentVersion;
  }

  String __getCustomizationVersion()
  {
    return _customizationVersion;
  }

  /**
   * Creates a sandbox-based reference.
   * @param path file path in the repository
   * @param timestamp the timestamp when the reference was added,
   * or system time if it is now.
   */
  MdsReference(MdsContentRepository repos, String path, long timestamp)
  {
    _reposRef = new WeakReference<MdsContentRepository>(repos);
    _contentVersion = null;
    // As in sandbox catalogs, the customization version is the timestamp written as decimal text.
    _customizationVersion = "" + timestamp;
    _path = path;
    _timestamp = timestamp;
    // Sandbox references have a null previous-version list; code reading history must check for
    // it, unlike versioned references, which always get a list.
    _previousVersions = null;
    _fromSandboxedRepository = true;
  }

  /**
   * Creates a reference for a content version.
   * @param contentVersion content version the reference belongs to
   * @param path file path in the repository
   * @param previousVersions previous versions of the reference, most recent first
   */
  MdsReference(MdsContentRepository repos, MdsContentVersion contentVersion, String path, List<MdsReference> previousVersions)
  {
    _reposRef = new WeakReference<MdsContentRepository>(repos);
    _contentVersion = contentVersion;
    _customizationVersion = contentVersion.getCustomizationVersion();
    _path = path;
    _timestamp = contentVersion.getTimestamp();
    _previousVersions = previousVersions;
    _fromSandboxedRepository = false;
  }

  private final WeakReference<MdsContentRepository> _reposRef;
  private final MdsContentVersion _contentVersion;
  private final String _path;
  private final long _timestamp;
  private final List<MdsReference> _previousVersions;
  private final boolean _fromSandboxedRepository;
  private final String _customizationVersion;
}
