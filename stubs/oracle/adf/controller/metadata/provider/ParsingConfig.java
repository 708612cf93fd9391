// Stand-in for the controller's parsing configuration.
package oracle.adf.controller.metadata.provider;

public interface ParsingConfig
{
  /**
   * The store name of the document to parse.
   */
  String getResourceName();
}
