package oracle.adfmfinternal.repository.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * One file set built by the FileAccessMonitor for a catalog: the zip of its files, their digests,
 * the catalog listings and, when not built as a diff, the files extracted below a folder.
 */
public final class FileAccessInfo
{
  /**
   * Only this package builds these. zip is null for an empty set, and fileDigests may be null.
   */
  FileAccessInfo(boolean unzipped, File filesRoot, File zip, String archiveDigest, int fileListingSize,
                 Map<String, String> fileDigests, String catalogAsXml, String catalogAsJson)
  {
    _unzipped = unzipped;
    _filesRoot = filesRoot;
    _zip = zip;
    _archiveDigest = archiveDigest;
    _fileListingSize = fileListingSize;
    _fileDigests = fileDigests;
    _catalogAsXml = catalogAsXml;
    _catalogAsJson = catalogAsJson;
  }

  /**
   * The zip holding the files and the catalog listings.
   */
  public InputStream getArchive()
    throws IOException
  {
    // An empty set has no zip, so there is no stream to open.
    if (_zip == null)
      throw new FileNotFoundException("No archive was built for an empty file set.");

    return new FileInputStream(_zip);
  }

  /**
   * The MD5 digest of the zip, in hex.
   */
  public String getArchiveDigest()
  {
    return _archiveDigest;
  }

  public String getCatalogAsXml()
  {
    return _catalogAsXml;
  }

  public String getCatalogAsJson()
  {
    return _catalogAsJson;
  }

  /**
   * Opens one extracted file.
   *
   * @param path the repository path, starting with "/"
   */
  public InputStream getFile(String path)
    throws IOException
  {
    // Only a set built unzipped has a file tree; a diff has just its zip.
    if (!_unzipped)
      throw new FileNotFoundException("The files of a diff are not extracted: " + path);

    // substring(1) drops the leading slash so the path resolves under the root; a path without one
    // loses its first character.
    return new FileInputStream(new File(_filesRoot, path.substring(1)));
  }

  /**
   * The MD5 digest, in hex, of the file at the repository path, or null when the set has no such
   * file.
   */
  public String getFileDigest(String path)
  {
    return _fileDigests == null ? null : _fileDigests.get(path);
  }

  public int getFileListingSize()
  {
    return _fileListingSize;
  }

  /**
   * The folder holding everything built for this set, or null for an empty set.
   */
  File __getRoot()
  {
    // The zip sits directly in the set's folder, so its parent is the root.
    return _zip == null ? null : _zip.getParentFile();
  }

  private final boolean _unzipped;
  private final File _filesRoot;
  private final File _zip;
  private final String _archiveDigest;
  private final int _fileListingSize;
  private final Map<String, String> _fileDigests;
  private final String _catalogAsXml;
  private final String _catalogAsJson;
}
