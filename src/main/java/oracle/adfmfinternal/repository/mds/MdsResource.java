package oracle.adfmfinternal.repository.mds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;
import oracle.mds.core.MDSSession;

import org.w3c.dom.Document;

/**
 * MDS-based content repository resource.
 * A resource can be backed either by an XML DOM
 * document or an input stream.
 */
public final class MdsResource extends Resource
{
  /**
   * Creates a Resource backed by an XML document.
   * @param path resource path
   */
  MdsResource(MdsContentRepository repository, String path, Document d, boolean isNew)
  {
    _reposRef = new WeakReference<MdsContentRepository>(repository);
    _path = path;
    _document = d;
    _isXml = true;
    _isNew = isNew;
  }

  /**
   * Creates a Resource backed by an binary content.
   * @param path resource path
   */
  MdsResource(MdsContentRepository repository, String path, boolean isNew)
  {
    _reposRef = new WeakReference<MdsContentRepository>(repository);
    _path = path;
    _document = null;
    _isXml = false;
    _isNew = isNew;
  }

  /**
   * Returns the resource path.
   */
  @Override
  public String getPath()
  {
    return _path;
  }

  /**
   * Returns the source path of the resource,
   * or null if the repository is no longer reachable.
   */
  @Override
  public String getRealPath()
  {
    MdsContentRepository repos = _reposRef.get();
    if (repos == null)
      return null;

    return repos.__getSourcePathForXml(this);
  }

  /**
   * Returns true if this is an XML resource
   * whose contents you can see using getDocument().
   */
  @Override
  public boolean isXml()
  {
    return _isXml;
  }

  /**
   * Returns true if this is a new resources,
   * that was never saved before. 
   */
  @Override
  public boolean isNew()
  {
    return _isNew; 
  }
  
  /**
   * Gets the document associated with this XML resource.
   * This is only valid for resources whose isXml() 
   * returns true.
   * @throws IllegalStateException if this is not an Xml resource.
   */
  @Override
  public Document getDocument()
  {
    if (_isXml) {
      return _document;
    }
    
    throw new IllegalStateException("Resource is not an XML document");
  }

  /**
   * Reads the resource contents as a stream.
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    if (_isXml) {
      // XML content is served from the in-memory document, so unsaved edits are included in the
      // stream.
      String contents = RepositoryInternalUtils.documentToString(_document);
      // Serialize the document text as UTF-8 bytes
      return new ByteArrayInputStream(contents.getBytes("UTF-8"));
    }
    else if (_isNew) {
      // A new binary resource has never been stored, so there is nothing in MDS to load.
      throw new IllegalStateException("Input stream cannot be returned for new resource");
    }
    else {
      MdsContentRepository repos = _reposRef.get();
      if (repos == null)
        throw new IOException("Content repository was destroyed.");

      // Binary content is loaded through the current session and fails if no session is available.
      MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
      return repos.loadBinaryResource(mdsSession, _path);
    }    
  }

  @Override
  public void saveDocument() throws UpdateException
  {
    if (_isXml){
      MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
      // Only a new document needs an explicit save; an existing one is assumed to be edited in
      // place, so only the flush below is required.
      if (_isNew) {
        try {
          MdsContentRepository repos = _reposRef.get();
          // This UpdateException is thrown inside the try and is rethrown unchanged by the first
          // catch, not wrapped.
          if (repos == null)
            throw new UpdateException("Content repository was destroyed.");

          repos.saveNewXmlResource(mdsSession, _path, _document);
        }
        catch (UpdateException ue) {
          // Rethrow the original exception
          throw ue;
        }
        catch (Exception e) {
          // Otherwise, just wrap exception and publish it.
          throw new UpdateException("Could not save resource '" + _path + "'.", e);
        }
      }
      
      // The changes only need to be flushed now.
      try {
        // The flush runs for new and existing documents alike, and any failure is reported as an
        // UpdateException.
        RepositoryInternalUtils.flushMds(mdsSession);
      }
      catch (Exception e) {
        throw new UpdateException("Could not write the changes to MDS", e);
      }
    }
    else {
      throw new IllegalStateException("Resource is not an XML document");
    }
  }

  @Override
  public void save(InputStream stream) throws UpdateException
  {
    if (_isXml) {
      throw new UpdateException("The MDS content repository does not update saving input streams for XML resources.");
    } 
    else {
      MdsContentRepository repos = _reposRef.get();
      if (repos == null)
        throw new UpdateException("Content repository was destroyed.");

      try {
        MDSSession mdsSession = RepositoryInternalUtils.getMdsSessionOrFail();
        // Saving and flushing share one session, so the binary write is stored by the flush that
        // follows it.
        repos.saveBinaryResource(mdsSession, _path, stream, false, false);
        RepositoryInternalUtils.flushMds(mdsSession);
      }
      catch (Exception e) {
        throw new UpdateException("Could not write the changes to MDS", e);
      }
    }
  }
  
  private final WeakReference<MdsContentRepository> _reposRef;
  private final String _path;
  private final Document _document;
  private final boolean _isXml;
  private final boolean _isNew;
}
