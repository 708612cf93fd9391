// Stand-in for the framework's configuration callback, handed one adf-config.xml section at a time.
package oracle.adf.share.config;

import java.util.Map;

import org.w3c.dom.Element;

public interface ADFConfigCallback
{
  @SuppressWarnings("rawtypes")
  Map parseADFConfiguration(Element domFragment, Map storedResult, ADFConfigParsingContext currentCtx);
}
