/*
 * Serves content from an application's content repository over HTTP, either as one file or as a
 * whole catalog packed in a ZIP archive. processRequest reads and checks the query parameters and
 * the optional sandbox taken from the path info, then resets the MDS session, sets up any sandbox
 * and looks up the repository. Only then does it hand off to serveCatalog or serveFile. Both pick
 * a catalog by version label, by application version or as the current one. They set digest and
 * version headers and then copy the content stream to the response. Archives and per-file digests
 * come from a FileAccessMonitor cache, except for sandbox catalogs and historic or sandboxed
 * files, which are built or digested per request.
 */
package oracle.adfmfinternal.repository.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.CatalogNotFoundException;
import oracle.adfmf.repository.exception.IncompatibleVersionException;
import oracle.adfmf.repository.exception.NoContentAvailableException;
import oracle.adfmf.repository.plugin.ContentRepositoryProvider;
import oracle.adfmf.repository.plugin.VersionCompatibilityPlugin;
import oracle.adfmf.repository.plugin.service.SandboxService;
import oracle.adfmf.repository.util.ResourceUtils;
import oracle.adfmfinternal.repository.ContentRepositoryAccess;
import oracle.adfmfinternal.repository.mds.MdsContentRepository;
import oracle.adfmfinternal.repository.util.FileAccessInfo;
import oracle.adfmfinternal.repository.util.FileAccessMonitor;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

/**
 * The file access servlet provides the ability to download the catalog file as a ZIP archive of the files, and
 * also obtain individual files directly.
 */
public class ContentRepositoryFileAccessServlet
        extends AbstractContentRepositoryServlet {
    /**
     * Response header names that carry the content digest and the catalog's identity back to the
     * client; serveCatalog and serveFile set them before any body bytes are written.
     */
    private static final String _HEADER_DIGEST = "digest";
    private static final String _HEADER_SANDBOX = "sandbox";
    private static final String _HEADER_APP_ID = "applicationId";
    private static final String _HEADER_APPLICATION_VERSION = "applicationVersion";
    private static final String _HEADER_CUST_VERSION = "customizationVersion";
    private static final String _HEADER_VERSION_LABEL = "versionLabel";
    /**
     * A catalog archive is sent as a generic binary stream, with the name catalog.zip given by the
     * Content-Disposition header in serveCatalog.
     */
    private static final String _ZIP_CONTENT_TYPE = "application/octet-stream";
    private static final long serialVersionUID = 7102528391044999245L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processRequest(Object context, Object session, HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {
        // Make sure application ID was passed.
        String applicationId = __safeGet(request, "applicationId");
        // Parameter checks run before initRequest and the repository lookup, so a malformed
        // request is rejected without touching the repository.
        if (applicationId == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Application ID not present.");
            return; // Request doesn't specify an application ID.
        }

        // Every other parameter is optional. A null path selects a catalog download, and a
        // non-null path selects a single file download.
        String applicationVersion = __safeGet(request, "applicationVersion");
        String path = __safeGet(request, "path");
        String versionLabel = __safeGet(request, "versionLabel");
        String timestampStr = __safeGet(request, "timestamp");
        String diffVersionLabel = __safeGet(request, "diffVersionLabel");
        String excludeStr = __safeGet(request, "exclude");
        List<String> excludesList = new ArrayList<String>();
        // A comma-separated list, so "a,b" becomes ["a", "b"]. Without the parameter the list
        // stays empty rather than null, so serveCatalog always receives a list.
        if (excludeStr != null) {
            excludesList = new ArrayList<String>(Arrays.asList(excludeStr.split(",")));

        }
        // The sandbox may be given as the first segment of the servlet path info.
        String sandbox = null;
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            // For path info "/sb1/x", split gives ["", "sb1", "x"], so parts[1] is "sb1". For "/",
            // split returns no elements and sandbox stays null.
            String[] parts = pathInfo.split("/");
            int numParts = parts.length;
            if (numParts >= 2)
                sandbox = parts[1].trim();
        }
        // diffVersionLabel is meaningful only for catalogs, and timestamp is accepted only for
        // single files. Each combination is refused with 400 before any work is done.
        if (path != null) {
            if (diffVersionLabel != null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                   "The 'diffVersionLabel' cannot be specified for path requests.");
                return;
            }
        } else {
            if (timestampStr != null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                   "Retrieving a catalog by timestamp is not supported, use the version label instead for specific versions.");
                return;
            }
        }
        // Historic file versions are not served for sandboxes either, so for sandbox requests
        // timestamp is allowed in neither mode.
        if (sandbox != null && timestampStr != null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                               "Retrieving a catalog by timestamp is not supported for sandbox requests.");
            return;
        }
        // -1 means "no timestamp", and serveFile tests timestamp < 0 to choose the current
        // reference and the cache path.
        long timestamp = -1;
        if (timestampStr != null) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException nfe) {
            }
            // An unparsable value leaves timestamp at -1, so "abc", "0" and "-5" all end up here
            // and get a 400 response.
            if (timestamp <= 0) { // must be positive
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The timestamp was not valid.");
                return;
            }
        }

        // Any failure here is an immediate failure, don't continue.
        boolean initSuccess = initRequest(request, response);
        // When initRequest reports failure, nothing more is written to the response here.
        if (!initSuccess) {
            return;
        }
        _LOGGER.severe("MIRO:::: FileAccess Servlet -sandbox = " + sandbox);
        System.out.println("MIRO:::: FileAccess Servlet  -sandbox = " + sandbox);


        _LOGGER.severe("MIRO:::: FileAccess Servlet reset MDS Session");
        System.out.println("MIRO:::: FileAccess Servlet reset MDS Session");

        // Runs before the sandbox service is set up and before the repository is fetched, so keep
        // it ahead of both.
        RepositoryInternalUtils.resetMdsSession();

        if (sandbox != null) {
            ContentRepositoryProvider reposProvider = ContentRepositoryAccess.ensureCreated(getServletContext());
            // On failure setupSandboxService has already answered the request, so this method only
            // stops.
            if (!setupSandboxService(sandbox, reposProvider.getService(SandboxService.class), response)) {
                return; // exception is being handled in setupSandboxService
            }
        }

        // Get the application content repository
        ContentRepository appRepos = null;
        // An unknown application ID gives 404, and processing ends before any catalog is read.
        try {
            appRepos = ContentRepository.get(applicationId);
        } catch (ApplicationNotFoundException apnfe) {
            // The application has not been created yet.
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                               "Application " + applicationId + " is not in the repository.");
            return;
        }
        _LOGGER.severe("MIRO:::: FileAccess Servlet appRepos = " + System.identityHashCode(appRepos));
        System.out.println("MIRO:::: FileAccess Servlet appRepos = " + System.identityHashCode(appRepos));
        if (appRepos instanceof MdsContentRepository) {
            MdsContentRepository mr = (MdsContentRepository)appRepos;
            _LOGGER.severe("MIRO:::: FileAccess Servlet appRepos sandbox = " + mr.getSandbox());
            System.out.println("MIRO:::: FileAccess Servlet appRepos sandbox = " + mr.getSandbox());
            // Sets the sandbox from this request, even when it is null, so a sandbox value the
            // repository still holds from an earlier request is replaced.
            mr.setSandbox(sandbox);
            _LOGGER.severe("MIRO:::: Looks like MR keeps sandbox from previous session. After setting it to current = " +
                           mr.getSandbox());
            System.out.println("MIRO:::: Looks like MR keeps sandbox from previous session. After setting it to current = " +
                               mr.getSandbox());
        }
        // "EARLIEST" is replaced by the oldest compatible label. When none is compatible the label
        // becomes null, and serveCatalog then treats the request as a full, non-diff download.
        if (diffVersionLabel != null && "EARLIEST".equals(diffVersionLabel)) {
            diffVersionLabel = _findEarliestCompatibleLabel(appRepos, applicationVersion); // can be null
        }
        // Determine if the client requested an entire catalog or an individual resource.
        if (path != null) {
            // Exactly one of the two runs; each writes either an error or the full response.
            serveFile(response, appRepos, versionLabel, applicationVersion, timestamp, path, sandbox);
        } else {
            serveCatalog(response, appRepos, versionLabel, applicationVersion, diffVersionLabel, sandbox, excludesList);
        }
    }

    /**
     * Picks the catalog, checks that the diff base exists or that the catalog is not empty, gets a
     * FileAccessInfo and streams its archive. Every failure is reported through sendError, and the
     * method returns before any header or body is written. Mapping: a missing catalog gives 404,
     * NoContentAvailableException gives 204, IncompatibleVersionException gives 426, and a
     * mismatch of versionLabel with applicationVersion gives 400.
     */
    public final void serveCatalog(HttpServletResponse response, ContentRepository repos, String versionLabel,
                                   String applicationVersion, String diffVersionLabel, String sandbox,
                                   List<String> excludesList) throws IOException {
        Catalog catalog = null;
        // An explicit version label wins. Otherwise the latest catalog for the application version
        // is taken, with the diff label passed along, and with neither the repository's current
        // catalog is used.
        if (versionLabel != null) {
            try {
                catalog = repos.getCatalog(versionLabel);
            } catch (CatalogNotFoundException cnfe) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                   "The catalog for version label'" + versionLabel + "' could not be found.");
                return;
            } catch (NoContentAvailableException ive) {
                response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
                return;
            } catch (IncompatibleVersionException ive) {
                // 426 Upgrade Required
                response.sendError(426,
                                   "The application version is incompatible with the content repository.");
                return;
            }
            // A label may be fetched with an application version, but the catalog it names must
            // match that version, as RepositoryInternalUtils.matchesVersion decides; otherwise the
            // request gets 400.
            if (applicationVersion != null &&
                !RepositoryInternalUtils.matchesVersion(catalog.getApplicationVersion(), applicationVersion)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The catalog for version label'" + versionLabel +
                                   "' did not match application version: " + applicationVersion + ".");
                return;
            }
        } else {
            if (applicationVersion != null) {
                try {
                    catalog = repos.getLatestCatalog(applicationVersion, diffVersionLabel);
                } catch (CatalogNotFoundException cnfe) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No catalogs for application version'" +
                                       applicationVersion + "' could not be found.");
                    return;
                } catch (NoContentAvailableException ive) {
                    response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
                    return;
                } catch (IncompatibleVersionException ive) {
                    // 426 Upgrade Required
                    response.sendError(426,
                                       "The application version is incompatible with the content repository.");
                    return;
                }
            } else {
                // With no label and no application version, diffVersionLabel is not used to pick
                // the catalog, though it is still checked and handed to the file monitor below.
                catalog = repos.getCatalog();
            }
        }
        // True only when the chosen catalog's version label equals the sandbox name. That
        // catalog's archive is built as a temporary entry and deleted after sending, instead of
        // being taken from the shared cache.
        boolean onSandboxCatalog = (sandbox != null) && catalog.getVersionLabel().equals(sandbox);
        // Before writing any data, try to make sure content can be found.
        FileAccessMonitor fileMonitor = FileAccessMonitor.getInstance(getServletContext());
        // The cache group and application ID, together with the label, diff label and excludes,
        // are what the file monitor is queried with.
        String cacheGroup = repos.getContextCacheGroup();
        String appId = repos.getApplicationId();
        // "BOOTSTRAP" as a diff label is handled like having no diff label, so it takes the
        // empty-catalog check in the else branch.
        if (diffVersionLabel != null && !"BOOTSTRAP".equals(diffVersionLabel)) {
            // A sandbox label cannot serve as the base of a diff, so it is refused with 400.
            if (diffVersionLabel.equals(sandbox)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                   "Cannot diff against a sandbox version label: " + sandbox + ".");
                return;
            } else {
                try {
                    // Only checks that the older catalog exists and is usable; the returned
                    // catalog is discarded and its exceptions map to 404, 204 or 426.
                    repos.getCatalog(diffVersionLabel);
                } catch (CatalogNotFoundException cnfe) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                       "Could not find an older catalog for the specified diff version label " +
                                       diffVersionLabel + ".");
                    return;
                } catch (NoContentAvailableException ive) {
                    response.sendError(HttpServletResponse.SC_NO_CONTENT,
                                       "There are no new customizations available.");
                    return;
                } catch (IncompatibleVersionException ive) {
                    // 426 Upgrade Required
                    response.sendError(426,
                                       "The application version is incompatible with the content repository.");
                    return;
                }
            }
        } else {
            // A full (non-diff) download of an empty catalog is answered with 204 instead of an
            // empty archive.
            if (catalog.size() == 0) {
                response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no files contained in the catalog.");
                return;
            }
        }
        FileAccessInfo fai = null;
        // The sandbox path can raise the same no-content and incompatibility exceptions as catalog
        // lookup, so it maps them to 204 and 426 as well.
        if (onSandboxCatalog) {
            try {
                fai =
                        fileMonitor.getTempInfo(cacheGroup, repos, appId, catalog.getVersionLabel(), diffVersionLabel,
                                                sandbox, excludesList);
            } catch (NoContentAvailableException ive) {
                response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
                return;
            } catch (IncompatibleVersionException ive) {
                // 426 Upgrade Required
                response.sendError(426,
                                   "The application version is incompatible with the content repository.");
                return;
            }
        } else {
            // Non-sandbox archives come from the shared file access cache, keyed by the same
            // values passed here.
            fai = fileMonitor.getInfo(cacheGroup, repos, appId, catalog.getVersionLabel(), diffVersionLabel,
                                                                               excludesList);
        }
        // A null info means the resources could not be gathered (404). An info with no files, for
        // example a diff with no changes, gives 204.
        if (fai == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The catalog resources could not be found.");
            return;
        } else if (fai.getFileListingSize() == 0) {
            response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
            return;
        }
        // The try/finally makes sure a temporary sandbox archive is deleted on every exit path,
        // including when opening the archive fails or copying throws.
        try {
            InputStream in = null;
            try {
                in = fai.getArchive();
            } catch (IOException ioe) {
                String msg = "Unable to get cached contents of catalog due to: ";
                _LOGGER.log(Level.SEVERE, msg, ioe);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg + ioe.getMessage());
                return;
            }
            // All headers are set before getOutputStream is written to, because headers cannot be
            // changed once the body has started.
            response.setHeader(_HEADER_DIGEST, fai.getArchiveDigest());
            if (sandbox != null) {
                response.setHeader(_HEADER_SANDBOX, sandbox);
            }
            response.setHeader(_HEADER_APP_ID, repos.getApplicationId());
            response.setHeader(_HEADER_VERSION_LABEL, catalog.getVersionLabel());
            String catalogApplicationVersion = catalog.getApplicationVersion();
            if (catalogApplicationVersion != null) {
                response.setHeader(_HEADER_APPLICATION_VERSION, catalogApplicationVersion);
            }
            String catalogCustVersion = catalog.getCustomizationVersion();
            if (catalogCustVersion != null) {
                response.setHeader(_HEADER_CUST_VERSION, catalogCustVersion);
            }
            // The content type and an attachment disposition are set so that clients save the body
            // as catalog.zip.
            response.setContentType(_ZIP_CONTENT_TYPE);
            response.setHeader("Content-Disposition", "attachment; filename=\"catalog.zip\"");
            // Write the file now.
            OutputStream out = response.getOutputStream();
            // Copies the whole archive to the response. This method does not itself close either
            // stream.
            ResourceUtils.copy(in, out);
        } finally {
            // Only the temporary sandbox info is deleted; cached infos from getInfo are left in
            // the monitor for later requests.
            if (onSandboxCatalog) {
                // The temporary archive created for the sandbox is removed.
                fileMonitor.delete(fai);
            }
        }
    }

    /**
     * Picks a catalog the same way serveCatalog does, but without any diff label, then finds the
     * reference for path, optionally at an earlier timestamp. It computes the digest, sets the
     * headers and streams the file. Files in the current, non-sandbox case come from the catalog
     * cache; otherwise the reference is opened directly.
     */
    public final void serveFile(HttpServletResponse response, ContentRepository repos, String versionLabel,
                                String applicationVersion, long timestamp, String path,
                                String sandbox) throws IOException {
        // Get the catalog for the request.
        Catalog catalog = null;
        // A missing catalog for a label is reported as a missing resource path (404), not as a
        // missing catalog.
        if (versionLabel != null) {
            try {
                catalog = repos.getCatalog(versionLabel);
            } catch (CatalogNotFoundException cnfe) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                   "The resource at path '" + path + "' could not be found.");
                return;
            } catch (NoContentAvailableException ive) {
                response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
                return;
            } catch (IncompatibleVersionException ive) {
                // 426 Upgrade Required
                response.sendError(426,
                                   "The application version is incompatible with the content repository.");
                return;
            }
            if (applicationVersion != null &&
                !RepositoryInternalUtils.matchesVersion(catalog.getApplicationVersion(), applicationVersion)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The catalog for version label'" + versionLabel +
                                   "' did not application version: " + applicationVersion + ".");
                return;
            }
            // The timestamp is checked against the labelled catalog only. Timestamp -1 always
            // passes, and a request for a time later than the catalog's own timestamp gets 400.
            if (timestamp > catalog.getTimestamp()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                   "The timestamp is newer than the catalog version label.");
                return;
            }
        } else {
            // Unlike serveCatalog, getLatestCatalog is called here without a diff label.
            if (applicationVersion != null) {
                try {
                    catalog = repos.getLatestCatalog(applicationVersion);
                } catch (CatalogNotFoundException cnfe) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No catalogs for application version'" +
                                       applicationVersion + "' could not be found.");
                    return;
                } catch (NoContentAvailableException ive) {
                    response.sendError(HttpServletResponse.SC_NO_CONTENT, "There are no new customizations available.");
                    return;
                } catch (IncompatibleVersionException ive) {
                    // 426 Upgrade Required
                    response.sendError(426,
                                       "The application version is incompatible with the content repository.");
                    return;
                }
            } else {
                catalog = repos.getCatalog();
            }
        }
        // Catalog paths are absolute.
        if (!path.startsWith("/")) {
            // Adds the leading slash that catalog lookups need, so "adf/a.xml" becomes
            // "/adf/a.xml".
            path = "/" + path;
        }

        Reference reference = null;
        // timestamp stays -1 unless a positive timestamp was given, so only explicit requests
        // reach the historic lookup.
        if (timestamp < 0) { // Normal case, not asking for a historic version
            reference = catalog.getReference(path);
        } else { // Allows getting a previous version of the file.
            reference = catalog.getReference(path, timestamp);
        }

        if (reference == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                               "The resource at path '" + path + "' could not be found.");
            return;
        }
        InputStream in = null;
        String checksum = null;
        // Without a sandbox or a timestamp the file and digest come from the cache built for the
        // whole catalog with no diff and no excludes; otherwise the reference found is served.
        if (sandbox == null && timestamp < 0) {
            // Without a sandbox the file and its digest are taken from the file access cache.
            FileAccessMonitor fileMonitor = FileAccessMonitor.getInstance(getServletContext());
            // The cache is queried with null diff label and null excludes, that is, for the
            // catalog's full content.
            String cacheGroup = repos.getContextCacheGroup();
            FileAccessInfo fai =
                fileMonitor.getInfo(cacheGroup, repos, repos.getApplicationId(), catalog.getVersionLabel(), null /*no diff version*/, null /* no excludes*/);
            if (fai == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                   "The resource at path '" + path + "' could not be found.");
                return;
            }
            // Without a cached digest the file is not served at all; this gives 500 instead of
            // sending a body without its digest header.
            String digest = fai.getFileDigest(path);
            if (digest == null) {
                _LOGGER.severe("Unable to get cached digest of repository resource: " + path);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error calculating digest.");
                return;
            }
            checksum = digest;
            // The file body is read from the cached catalog contents, not from the reference found
            // above; the reference is still used for its content type.
            try {
                in = fai.getFile(path);
            } catch (IOException ioe) {
                _LOGGER.log(Level.SEVERE, "Unable to get cached contents of repository resource: " + path, ioe);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not open resource for return.");
                return;
            }
        } else {
            // Sandbox and historic requests compute the digest live from the reference, since no
            // cached entry is used for them.
            try {
                // connections.xml is served with its EL expressions resolved.
                if ("/adf/META-INF/connections.xml".equals(path)) {
                    try {
                        in = RepositoryInternalUtils.getResolvedELInputStream(reference.openStream());
                        // When EL resolution yields no stream, the raw file is served unresolved.
                        if (in == null)
                            in = reference.openStream();
                        // The stream is digested and then reset, so the same bytes that were
                        // hashed are the ones sent. Any failure in this block is rethrown as a
                        // RuntimeException, so it is not answered by the 500 handler below.
                        checksum = RepositoryInternalUtils.digestStream(in);
                        in.reset();
                    } catch (Exception ex) {
                        throw new RuntimeException("Could not resolve EL within connections.xml.", ex);
                    }
                } else {
                    // The reference is opened twice: one stream is consumed by the digest, and a
                    // fresh one is kept for the body.
                    checksum = RepositoryInternalUtils.digestStream(reference.openStream());
                    in = reference.openStream();
                }
            } catch (IOException ioe) {
                _LOGGER.log(Level.SEVERE, "Unable to get contents of repository resource: " + path, ioe);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not open resource for return.");
                return;
            }
        }
        // Set the headers.
        response.setHeader(_HEADER_DIGEST, checksum);
        // The same identity headers as for catalogs, with the digest covering this single file.
        if (sandbox != null) {
            response.setHeader(_HEADER_SANDBOX, sandbox);
        }
        response.setHeader(_HEADER_APP_ID, repos.getApplicationId());
        response.setHeader(_HEADER_VERSION_LABEL, catalog.getVersionLabel());
        String catalogApplicationVersion = catalog.getApplicationVersion();
        if (catalogApplicationVersion != null) {
            response.setHeader(_HEADER_APPLICATION_VERSION, catalogApplicationVersion);
        }
        String catalogCustVersion = catalog.getCustomizationVersion();
        if (catalogCustVersion != null) {
            response.setHeader(_HEADER_CUST_VERSION, catalogCustVersion);
        }
        // The content type is set only when the reference reports one; otherwise the response
        // keeps whatever default the container gives it.
        String contentType = reference.getContentType();
        if (contentType != null) {
            response.setContentType(contentType);
        }
        // The attachment name is taken from the path by RepositoryInternalUtils.getFileName.
        String fileName = RepositoryInternalUtils.getFileName(path);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        // Write the object now.
        OutputStream out = response.getOutputStream();
        ResourceUtils.copy(in, out);
    }

    /**
     * Finds the earliest version label that is compatible with the given application version, so the client can
     * safely fetch catalog diffs against it. Compatibility is checked with the most recent version compatibility
     * expression found among the repository's version labels.
     *
     * @param appRepos The application repository.
     * @param applicationVersion The version of the application.
     * @return The version label in string form, or null if no version label is compatible
     */
    private String _findEarliestCompatibleLabel(ContentRepository appRepos, String applicationVersion) {
        // Stays null if no version label carries an expression, and null is then what
        // createVersionCompatibilityContext receives.
        String versionCompatibilityExpression = null;
        List<VersionLabelInfo> versionLabelInfoList = appRepos.getVersionLabels();
        // Scans from the end of the list and stops at the first label with an expression. For
        // labels [v1 (none), v2 ("X"), v3 (none)] the expression used is "X", taken from v2.
        for (int i = versionLabelInfoList.size() - 1; i >= 0; i--) {
            VersionLabelInfo versionLabelInfo = versionLabelInfoList.get(i);
            if (versionLabelInfo.getVersionCompatibilityExpression() != null) {
                versionCompatibilityExpression = versionLabelInfo.getVersionCompatibilityExpression();
                break;
            }
        }

        // Return first (oldest) version label that is compatible.
        for (VersionLabelInfo versionLabelInfo : versionLabelInfoList) {
            // Every label is tested against that one expression and the client's application
            // version, whatever expression the label itself carries.
            VersionCompatibilityPlugin.CompatibilityResult result =
                getVersionCompatibilityPlugin().isCompatible(createVersionCompatibilityContext(versionCompatibilityExpression),
                                                             versionLabelInfo,
                                                             createApplicationVersionInfo(applicationVersion));
            // The list is walked from the front, so the first label giving OK is returned. With v1
            // failing and v2 and v3 passing, the result is v2.
            if (result == VersionCompatibilityPlugin.CompatibilityResult.OK) {
                return versionLabelInfo.getVersionLabel();
            }
        }
        // Returned when no label is compatible, including for an empty list; processRequest then
        // passes null on as the diff label.
        return null;
    }

    /**
     * Logger named after this class, used for the failures reported while serving files and
     * archives.
     */
    private static final Logger _LOGGER = Logger.getLogger(ContentRepositoryFileAccessServlet.class.getName());
}
