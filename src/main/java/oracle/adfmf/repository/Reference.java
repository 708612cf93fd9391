package oracle.adfmf.repository;

import java.io.IOException;
import java.io.InputStream;

/**
 * A read-only file reference that points to overlaid content in the content
 * repository. The overlaid content typically comes from the various
 * customization layers that overrides definition files, but it may also come
 * from resource layers for operations like client mapping or string
 * translation. {@code Reference} also contains a timestamp of the content you
 * are referencing. For example, when building a derived {@code Reference} it
 * may be helpful to understand how up-to-date that derivation is when compared
 * to a reference of a source file.
 * 
 * @see Catalog#getReferences
 * @see Resource#save
 */
public abstract class Reference {

  /**
   * Returns the unique resource path for this reference.
   * 
   * @return the unique resource path for this reference
   */
  abstract public String getPath();

  /**
   * Returns the timestamp for when this reference was updated.
   * 
   * @return timestamp for when this reference was updated.
   */
  abstract public long getTimestamp();

  /**
   * Returns the input stream to this read-only reference. If the contents of
   * this reference are later overlaid this input stream will continue to provide
   * the contents in the state it was originally referenced in the content
   * repository of this catalog. However, the content provider may simply throw
   * an exception, or not be able to tell that the original input stream has
   * potentially become invalid.
   * 
   * @return the input stream for the contents of the reference
   */
  abstract public InputStream openStream() throws IOException;

  /**
   * For the content in this reference return the standard MIME type for reading
   * the contents.
   * 
   * @return the MIME type of the contents of the reference
   */
  abstract public String getContentType();
}
