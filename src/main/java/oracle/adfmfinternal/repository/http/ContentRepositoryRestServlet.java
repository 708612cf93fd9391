/*
 * Serves read-only repository queries over HTTP. The path after the servlet mapping names an
 * action and, optionally, a sandbox; processRequest validates both and then dispatches to one of
 * three query methods. The catalog query resolves a catalog from request parameters, gets a file
 * cache for it from the file access monitor and writes that cache's catalog. The catalog listing
 * writes every version label of an application, and the sandbox listing writes the names the
 * sandbox service returns. Each query writes JSON when dataType is json and XML otherwise, and
 * each failure calls sendError and returns at once, so no body follows an error.
 */
package oracle.adfmfinternal.repository.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmf.repository.plugin.service.SandboxService;
import oracle.adfmfinternal.repository.ContentRepositoryAccess;
import oracle.adfmfinternal.repository.util.FileAccessInfo;
import oracle.adfmfinternal.repository.util.FileAccessMonitor;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * A servlet that provides the REST interface to the content repository.
 */
public class ContentRepositoryRestServlet
  extends AbstractContentRepositoryServlet {

  private static final long serialVersionUID = 1L;

  /**
   * The action directs the request to just return the catalog.
   */
  private static final String _CATALOG_ACTION = "catalog";

  /**
   * The action directs the request to just return a list of
   * available catalogs.
   */
  private static final String _CATALOG_LISTING_ACTION = "catalogs";

  /**
   * The action directs the request to just return a list of
   * existing sandboxes.
   */
  private static final String _LIST_SANDBOXES_ACTION = "sandboxes";

  /**
   * The expected HTTP content type for XML data
   */
  private static final String _XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
  /**
   * The expected HTTP content type for JSON data
   */
  private static final String _JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

  /**
   * Process the incoming request to return a catalog, a list of available
   * version labels or a list of sandboxes.
   */
  @Override
  protected void processRequest(Object context, Object session,
                                HttpServletRequest request, HttpServletResponse response) throws IOException {

    //examine the request path for an action and a sandbox
    String pathInfo = request.getPathInfo();
    // Without extra path info there is no action to read, so the request is rejected before
    // anything is initialized.
    if (pathInfo == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Required parameters are missing.");
      return;
    }

    // The leading slash makes the first element empty, so the action sits at index 1 and any
    // sandbox at index 2. For example, "/catalog/sb1" gives three parts and "/catalogs" gives two.
    // Split drops trailing empty strings, so "/catalog/" also gives two parts.
    String[] parts = pathInfo.split("/");
    int numParts = parts.length;

    // Fewer than two parts means there is no action segment; a lone "/" splits to an empty array.
    // More than three parts, as in "/catalog/sb1/x", is refused rather than truncated.
    if (numParts < 2) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Required action is missing.");
      return;
    } else if (numParts > 3) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad or malformed request.");
      return;
    }

    // A comma-separated exclude parameter such as "a,b" becomes the list [a, b] passed to the
    // catalog query. Without the parameter the list stays empty but is never null.
    String excludeStr = __safeGet(request, "exclude");
    List<String> excludesList = new ArrayList<String>();
    if (excludeStr != null) {
      excludesList = new ArrayList<String>(Arrays.asList(excludeStr.split(",")));
    }

    String action = parts[1].trim();
    String sandbox = null;
    if (numParts == 3){
      sandbox = parts[2].trim();
    }

    // Actions are matched case-insensitively, both here and again at dispatch. Listing sandboxes
    // accepts no sandbox segment, and any action other than the three known ones is rejected
    // before initRequest runs.
    if (_LIST_SANDBOXES_ACTION.equalsIgnoreCase(action)) {
      if (sandbox != null) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                           "Cannot fetch the list of sandboxes when " + "a sandbox is specified: " + sandbox);
        return;
      }
    } else if (!_CATALOG_ACTION.equalsIgnoreCase(action) && !_CATALOG_LISTING_ACTION.equalsIgnoreCase(action)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Action " + action + " not recognized");
      return;
    }

    //initialize the request; stop if that fails
    boolean initSuccess = initRequest(request, response);
    // When initRequest reports failure, nothing more is written by this method.
    if (!initSuccess) {
      return;
    }

    /*
     * Sanity check the sandbox to see if it exists.
     */
    SandboxService sandboxService = null;
    // The sandbox service is looked up only when a sandbox segment was given or the sandboxes are
    // being listed. For the listing, setupSandboxService receives a null sandbox. A false result
    // ends the request here.
    if (sandbox != null || _LIST_SANDBOXES_ACTION.equalsIgnoreCase(action)) {
      ContentRepositoryProvider reposProvider = ContentRepositoryAccess.ensureCreated(this.getServletContext());
      sandboxService = reposProvider.getService(SandboxService.class);
      if (!setupSandboxService(sandbox, sandboxService, response)) {
        return;
      }
    }
  
    // By now the action is one of the three known values, so exactly one branch runs.
    // sandboxService is non-null for the sandbox listing because the lookup above always ran for
    // it.
    if (_CATALOG_ACTION.equalsIgnoreCase(action)) {
      performCatalogQuery(request, response, sandbox, excludesList);
    } else if (_CATALOG_LISTING_ACTION.equalsIgnoreCase(action)){
      performCatalogListingQuery(request,response, sandbox);
    } else if (_LIST_SANDBOXES_ACTION.equalsIgnoreCase(action)){
      performListSandboxesQuery(request, response, sandboxService);
    }    
  }

  /**
   * Resolves one catalog, obtains its file cache and writes the catalog text. Every validation
   * step answers with an HTTP error and returns before the content type is set.
   */
  protected final void performCatalogQuery(HttpServletRequest request,
                                     HttpServletResponse response,
                                     String sandbox,
                                     List<String> excludesList) throws IOException
  {
    //if we have no application ID, we can't do much
    String applicationId = __safeGet(request, "applicationId");
    if (applicationId == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Application ID not present.");
      return;
    }

    //verify that there is an application matching the ID
    ContentRepository appRepos = null;
    try {
      // An unknown application ID maps to 404. Later lookup problems map to 400, 204 or 426
      // instead.
      appRepos = ContentRepository.get(applicationId);
    } catch (ApplicationNotFoundException apnfe) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, 
                         "Application " + applicationId + " is not in the repository.");
      return;
    }

    //attempt to retrieve the catalog - which one?
    String versionLabel = __safeGet(request, "versionLabel");
    // The catalog is chosen in priority order: versionLabel wins over applicationVersion, and with
    // neither the repository's latest catalog is used.
    String applicationVersion = __safeGet(request, "applicationVersion");
    Catalog catalog = null;
    // 1. versionLabel: look up the catalog for that label.
    if (versionLabel != null) {
      try {
        catalog = appRepos.getCatalog(versionLabel);
      } catch (CatalogNotFoundException cnfe) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                           "Application " + applicationId + " does not have version label: " + versionLabel + ".");
        return;
      } catch (NoContentAvailableException ncae) {
        response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
        return;
      } catch (IncompatibleVersionException ive) {
        // 426 is the HTTP Upgrade Required status, sent here when the repository reports an
        // incompatible version.
        response.sendError(426, "The application version is incompatible with the content repository.");
        return;
      }

      //client may specify a specific application version value.
      //We compare it to the one on record for the specified label now.
      if (applicationVersion != null &&
          !RepositoryInternalUtils.matchesVersion(catalog.getApplicationVersion(), applicationVersion)) {
        //signal an error if it doesn't match.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                           "Application " + applicationId + 
                           " with version label '" + versionLabel + 
                           "' does not match the application version: " + applicationVersion);
      return;
      }
    }
    // 2. applicationVersion: get the latest catalog for that application version.
    else if (applicationVersion!= null) {
      try {
        // Passing null as the second argument looks up by application version alone. A missing
        // catalog for that version is reported as 400, not 404.
        catalog = appRepos.getLatestCatalog(applicationVersion, null);
      } catch (CatalogNotFoundException cnfe) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                           "Application " + applicationId + 
                           " does not have any labels for application version : " + applicationVersion + ".");
        return;
      } catch (NoContentAvailableException ncae) {
        response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
        return;
      } catch (IncompatibleVersionException ive) {
        response.sendError(426, "The application version is incompatible with the content repository.");
        return;
      }
    }
    // 3. get whatever is the latest label in the repository.
    else {
      catalog = appRepos.getCatalog();
      }

    //the catalog is available, but is there a generated cache of associated files for the catalog available?
    FileAccessMonitor fileMonitor = FileAccessMonitor.getInstance(getServletContext());
    
    // The cache group and the optional diffVersionLabel are both passed to the file monitor below,
    // along with the resolved catalog's label.
    String cacheGroup = appRepos.getContextCacheGroup();
    String previousLabelDiff = __safeGet(request, "diffVersionLabel");
    if(previousLabelDiff != null) {
      // Diffing against the sandbox's own name is refused. The lookup that follows only confirms
      // that the diff label exists: its result is discarded, and a missing label is reported as
      // 500.
      if(previousLabelDiff.equals(sandbox)) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                           "Application " + applicationId + " cannot diff against a sandbox version label: " +
                           previousLabelDiff + ".");
        return;
      }
      try {
        appRepos.getCatalog(previousLabelDiff);
      } catch (CatalogNotFoundException cnfe) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cnfe.getMessage());
        return;
      } catch (NoContentAvailableException ncae) {
        response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
        return;
      } catch (IncompatibleVersionException ive) {
        response.sendError(426, "The application version is incompatible with the content repository.");
        return;
      }
    }
    FileAccessInfo catalogFiles = null;
    // A catalog counts as a sandbox catalog only when a sandbox was named and the resolved label
    // equals it. For example, sandbox sb1 with resolved label sb1 uses temporary info, while a
    // resolved label v3 uses the regular cache even though sb1 was given.
    boolean onSandboxCatalog = ((sandbox != null) && catalog.getVersionLabel().equals(sandbox));
    if(onSandboxCatalog) {
      try {
        // Temporary info is built for the sandbox and removed again in the outer finally block
        // once the response has been written.
        catalogFiles = fileMonitor.getTempInfo(cacheGroup, appRepos, applicationId,
                                               catalog.getVersionLabel(), previousLabelDiff, sandbox, excludesList);
      } catch (NoContentAvailableException ncae) {
        response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
        return;
      } catch (IncompatibleVersionException ive) {
        response.sendError(426, "The application version is incompatible with the content repository.");
        return;
      }
    }
    else {
      catalogFiles = fileMonitor.getInfo(cacheGroup, appRepos, applicationId,
                                         catalog.getVersionLabel(), previousLabelDiff, excludesList);
    }
    // A null result means the cache could not be produced, so it is logged and reported as 500. An
    // empty file listing is treated as having no new customizations and answered with 204.
    if(catalogFiles == null) {
        _LOGGER.severe("Could not generate file cache for version label: " + catalog.getVersionLabel());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate the file cache.");
      return;
    } else if(catalogFiles.getFileListingSize() == 0) {
        response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
      return;
    }
 
    //all's well if we get here: serve up the catalog as JSON or XML.
    try{
      String dataType = __safeGet(request, "dataType");
      // Only a dataType of json, in any case, selects JSON; a missing or different value falls
      // back to XML.
      boolean isJson = "json".equalsIgnoreCase(dataType);
      if (isJson) {
        response.setContentType(_JSON_CONTENT_TYPE);
      } else {
        response.setContentType(_XML_CONTENT_TYPE);
      }
      // The writer encodes in UTF-8 to match the charset declared in both content types. Closing
      // it in the inner finally also closes the response stream.
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
      try {
        if (isJson) {
          out.append(catalogFiles.getCatalogAsJson());
        } else {
          out.append(catalogFiles.getCatalogAsXml());
        }
      }finally {
        out.close();
      }
    } finally {
      //When serving up a catalog that is on a temporary sandbox,
      //we must delete the catalog files when the operation is complete.
      if(onSandboxCatalog && catalogFiles.getFileListingSize() > 0) {
        // The outer finally runs even when writing throws, so temporary sandbox files are removed
        // either way. A regular, non-sandbox cache is left in place.
        fileMonitor.delete(catalogFiles);
      }
    }
  }

  /**
   * Writes every version label of one application. The sandbox value is only echoed into the
   * output, since processRequest already ran setupSandboxService on it.
   */
  protected final void performCatalogListingQuery(HttpServletRequest request,
                                            HttpServletResponse response,
                                            String sandbox
                                            ) throws IOException
  {
    
    String applicationId = __safeGet(request, "applicationId");
    if (applicationId == null) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Application ID not present.");
      return;
    }

    ContentRepository appRepos = null;
    try {
      appRepos = ContentRepository.get(applicationId);
    } catch (ApplicationNotFoundException apnfe) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Application " + applicationId + " is not in the repository.");
      return;
    }

    // The listing follows the order of the list returned by getVersionLabels; nothing here sorts
    // or filters it.
    List<VersionLabelInfo> versions = appRepos.getVersionLabels();

    String dataType = __safeGet(request, "dataType");
    boolean isJson = "json".equalsIgnoreCase(dataType);
    if (isJson) {
      response.setContentType(_JSON_CONTENT_TYPE);
    } else {
      response.setContentType(_XML_CONTENT_TYPE);
    }
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));

    try{
      if (isJson) {
        _writeCatalogListingJsonResponse(out, appRepos, versions, sandbox);
      } else {
        _writeCatalogListingXmlResponse(out, appRepos, versions, sandbox);
      }
    }finally{
      out.close();
    }
  }

  /**
   * Writes the names returned by the sandbox service. A SandboxException is rethrown as an
   * IOException that keeps it as the cause.
   */
  protected final void performListSandboxesQuery(HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 SandboxService sandboxService) throws IOException {
    try {
      List<String> sandboxes = sandboxService.listSandboxes();
      String dataType = __safeGet(request, "dataType");
      boolean isJson = "json".equalsIgnoreCase(dataType);

      if (isJson) {
        response.setContentType(_JSON_CONTENT_TYPE);
      } else {
        response.setContentType(_XML_CONTENT_TYPE);
      }
      
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
      try {
        if (isJson) {
          _writeSandboxListingJsonResponse(out, sandboxes);
        } else {
          _writeSandboxListingXmlResponse(out, sandboxes);
        }
        
      } finally {
        out.close();
      }
    } catch (SandboxService.SandboxException se) {
      throw new IOException("SandboxException during listSandBoxes", se);

    }
    
  }
  
  /**
   * Writes an XML document with one empty listing element per version label. The size attribute
   * carries the list length, and the sandbox attribute appears only when a sandbox was named.
   */
  private void _writeCatalogListingXmlResponse(BufferedWriter out,
                                          ContentRepository repos,
                                          List<VersionLabelInfo> versions,
                                          String sandbox) throws IOException {
    //header info
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.newLine();
    out.write(String.format("<contentRepositoryCatalogs xmlns=\"%s\" applicationId=\"%s\" size=\"%d\"", 
                            "http://xmlns.oracle.com/adfmf/repository", repos.getApplicationId(), versions.size()));

    if(sandbox != null) {
      out.write(String.format(" sandbox=\"%s\"", sandbox));
    }
    out.write(">");
    out.newLine();

    //each listing:
    for(VersionLabelInfo v : versions) {
      // Descriptions are escaped for XML, while labels and versions are written as they are.
      out.write(String.format("  <listing versionLabel=\"%s\" timestamp=\"%d\" description=\"%s\"", 
                            v.getVersionLabel(), v.getTimestamp(), RepositoryInternalUtils.xmlEncodeString(v.getDescription())));
      
      // Application and customization versions are optional attributes, omitted entirely when null
      // rather than written empty.
      String vApplicationVersion = v.getApplicationVersion();
      if (vApplicationVersion != null) {
        out.write(String.format(" applicationVersion=\"%s\"", vApplicationVersion));
      }
      
      String vCustVersion = v.getCustomizationVersion();
      if (vCustVersion != null) {
        out.write(String.format(" customizationVersion=\"%s\"", vCustVersion));
      }
      out.write(" />");
      out.newLine();
    }
    
    //footer info
    out.write("</contentRepositoryCatalogs>");
    out.newLine();
  }

  /**
   * Builds the JSON by hand in the same shape as the XML listing. The timestamp is written as a
   * quoted string here but as a bare number in the XML.
   */
  private void _writeCatalogListingJsonResponse(BufferedWriter out,
                                            ContentRepository repos,
                                            List<VersionLabelInfo> versions,
                                            String sandbox) throws IOException {
    //header info
    out.write("{");out.newLine();
    out.write("  \"contentRepositoryCatalogs\": {"); out.newLine();
    out.write(String.format("    \"applicationId\": \"%s\",", repos.getApplicationId())); out.newLine();
    out.write(String.format("    \"size\": %d,", versions.size())); out.newLine();
    if(sandbox != null) {
      out.write(String.format("    \"sandbox\": \"%s\",", sandbox)); out.newLine();
    }

    out.write("    \"listing\": [");
    // hasBefore puts a comma before every entry except the first. So two labels give the first
    // object, a comma, a newline and then the second object, and an empty list gives an array with
    // no entries.
    boolean hasBefore = false;
    for(VersionLabelInfo v : versions) {
      if(hasBefore) {
        out.write(",");
      }
      out.newLine();
      out.write(String.format("      { \"versionLabel\": \"%s\", \"timestamp\": \"%d\", \"description\": \"%s\"", 
                              v.getVersionLabel(), v.getTimestamp(), RepositoryInternalUtils.jsonEncodeString(v.getDescription())));

      String vApplicationVersion = v.getApplicationVersion();
      if (vApplicationVersion != null) {
        out.write(String.format(", \"applicationVersion\": \"%s\"", vApplicationVersion));
      }
      String vCustVersion = v.getCustomizationVersion();
      if (vCustVersion != null) {
        out.write(String.format(", \"customizationVersion\": \"%s\"", vCustVersion));
      }
      out.write(" }");
      hasBefore = true;
    }
    out.newLine();
    out.write("    ]"); out.newLine();
    out.write("  }"); out.newLine();
    out.write("}"); out.newLine();
  }

  /**
   * Writes one sandbox element per name inside a sandboxes root; an empty list yields just the
   * root element.
   */
  private void _writeSandboxListingXmlResponse(BufferedWriter out,
                                               List<String> sandboxes) throws IOException {

    //header info
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.newLine();
    out.write(String.format("<sandboxes xmlns=\"%s\">", "http://xmlns.oracle.com/adfmf/repository"));

    //each open sandbox
    for (String sandboxName: sandboxes) {
      out.write(String.format("  <sandbox>%s</sandbox>", sandboxName));
      out.newLine();
    }
    
    //footer info
    out.write("</sandboxes>");
    out.newLine();
  }
  
  private void _writeSandboxListingJsonResponse(BufferedWriter out,
                                               List<String> sandboxes) throws IOException {
    //header info
    out.write("{");out.newLine();
    out.write("  \"sandboxes\": ["); out.newLine();

    // Commas are handled as in the catalog listing: each name after the first is preceded by a
    // comma. So [a, b] becomes "a", a comma, a newline and "b" inside the array.
    boolean hasBefore = false;
    //each open sandbox
    for (String sandboxName: sandboxes) {
      if (hasBefore) {
        out.write(",");
      }
      out.newLine();
      out.write(String.format("    \"%s\"", sandboxName));
      hasBefore = true;
    }
    out.newLine();

    //footer info
    out.write("  ]");out.newLine();
    out.write("}");out.newLine();
  }
  
  /**
   * Used only to record a failed file-cache generation in the catalog query.
   */
  private static final Logger _LOGGER =
    Logger.getLogger(ContentRepositoryRestServlet.class.getName());
}
