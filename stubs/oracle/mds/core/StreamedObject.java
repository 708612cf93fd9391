// Stand-in for the store's streamed (binary) object: content kept as a document of the store.
package oracle.mds.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contents set on a streamed object are written when its session flushes.
 */
public class StreamedObject
{
  public static StreamedObject createStreamedObject(MDSSession session, String name, InputStream contents)
    throws MetadataExistsException, IOException
  {
    if (session.__read(name) != null)
      throw new MetadataExistsException("Streamed object " + name + " exists already");

    StreamedObject so = new StreamedObject(session, name);
    so.setContents(contents);
    return so;
  }

  public static StreamedObject getStreamedObject(MDSSession session, String name)
    throws MetadataNotFoundException
  {
    if (session.__read(name) == null)
      throw new MetadataNotFoundException("No streamed object " + name);

    return new StreamedObject(session, name);
  }

  public static void detachStreamedObject(MDSSession session, StreamedObject so)
  {
  }

  public InputStream getContents()
    throws MetadataNotFoundException
  {
    byte[] contents = _session.__read(_name);
    if (contents == null)
      throw new MetadataNotFoundException("No streamed object " + _name);

    return new ByteArrayInputStream(contents);
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public void setContents(InputStream contents)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      contents.transferTo(bytes);
    }
    finally
    {
      contents.close();
    }
    _session.__putStreamed(_name, bytes.toByteArray());
  }

  private StreamedObject(MDSSession session, String name)
  {
    _session = session;
    _name = name;
  }

  private final MDSSession _session;
  private final String _name;
}
