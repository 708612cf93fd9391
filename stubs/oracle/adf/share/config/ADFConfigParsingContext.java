// Stand-in for the framework's configuration parsing context (none is handed to callbacks here).
package oracle.adf.share.config;

public interface ADFConfigParsingContext
{
}
