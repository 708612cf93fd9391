package oracle.adfmf.repository;

import java.io.IOException;
import java.io.InputStream;

import oracle.adfmf.repository.exception.UpdateException;

import org.w3c.dom.Document;

/**
 * A file in the content repository that can be observed and edited up to the
 * point in time where a version label is created and the resource is
 * subsequently published to the version history.
 * 
 * @see Catalog
 */
public abstract class Resource {

  /**
   * Returns the immutable, unique path of this resource.
   * 
   * @return the immutable, unique path of this resource
   */
  abstract public String getPath();
  
  /**
   * Returns the real path of this resource.
   * 
   * @return the real path of this resource
   */
  abstract public String getRealPath();

  /**
   * If {@code #getDocument} and {@code #save} will observe the contents of the
   * resource as an XML document.
   * 
   * @return {@code true} if the resource provides access to an XML document
   */
  abstract public boolean isXml();

  /**
   * If this resource is saved and has note yet been published it will not be
   * visible in the version history of the content repository. Until it is
   * published, though, this resource may or may not be observable as writing
   * can be lazy.
   * 
   * @return {@code true} if the resource was created but not published
   */
  abstract public boolean isNew();

  /**
   * Returns the contents of the resource as an XML Document.
   * 
   * @throws IOException if the resource contents cannot be read as a document
   */
  abstract public Document getDocument() throws IOException;

  /**
   * Returns an input stream to the resource.
   * 
   * @return an input stream to the resource
   * @throws IOException if the resource cannot be accessed via read operations
   */
  abstract public InputStream getInputStream() throws IOException;

  /**
   * Saves the document as a resource.
   * 
   * @throws UpdateException if the resource type was not initialized as an XML
   *           document or the stream cannot be written to.
   */
  abstract public void saveDocument() throws UpdateException;

  /**
   * Saves an input stream to the resource that is expected to read the data out
   * into the content repository. Note that this method accepts a stream and can
   * consequently not be linked to the underlying version label in which the
   * resource is created or updated.
   * 
   * @param input a stream to the resource
   * @throws UpdateException if the resource cannot be accessed via write
   *           operations
   */
  abstract public void save(InputStream input) throws UpdateException;
}
