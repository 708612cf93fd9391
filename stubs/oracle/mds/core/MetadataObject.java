// Stand-in for the store's metadata object: a document with its extended metadata.
package oracle.mds.core;

import java.util.Collections;
import java.util.List;

import oracle.mds.mopart.MOPart;

import org.w3c.dom.Document;

public class MetadataObject
{
  MetadataObject(Document document, ExtendedMetadata metadata)
  {
    _document = document;
    _metadata = metadata;
  }

  public Document getDocument()
  {
    return _document;
  }

  public ExtendedMetadata getExtendedMetadata()
  {
    return _metadata;
  }

  /**
   * Only the base part: no customization is configured.
   */
  public List<MOPart> getParts()
  {
    return Collections.singletonList(MOPart.BASE);
  }

  byte[] __getSaved()
  {
    return _saved;
  }

  void __setSaved(byte[] saved)
  {
    _saved = saved;
  }

  private final Document _document;
  private final ExtendedMetadata _metadata;
  private byte[] _saved;
}
