package oracle.adfmfinternal.repository.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.share.ADFContext;
import oracle.adf.share.common.util.ADFElHelper;
import oracle.adf.share.config.ConfigUtils;
import oracle.adf.share.mds.ADFSessionOptionsFactoryImpl;
import oracle.adf.share.mds.MDSTransContext;
import oracle.adf.share.mds.MDSTransManager;
import oracle.adf.share.mds.MDSTransResetListener;
import oracle.adf.share.mds.SessionOptionsFactory;
import oracle.adf.share.util.AdfShareUtils;
import oracle.adfmf.repository.Catalog;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Reference;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.metadata.ContentMetadata;
import oracle.adfmf.repository.plugin.VersionCompatibilityPlugin;
import oracle.adfmf.repository.util.ResourceUtils;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalNodeIterator;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MOReference;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.SessionOptions;
import oracle.mds.core.StreamedObject;
import oracle.mds.naming.DocumentName;
import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;
import oracle.mds.query.MOQuery;
import oracle.mds.query.MOResult;
import oracle.mds.query.QueryFactory;

import org.apache.myfaces.trinidad.util.Base64InputStream;
import org.apache.myfaces.trinidad.util.Base64OutputStream;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Utility class for the Mobile Repository implementation.
 */
public final class RepositoryInternalUtils {
  
  /**
   * Returns the current servlet context or NULL if it cannot be obtained.
   * @return The current servlet context or NULL.
   */
  public static ServletContext getServletContext() {
    FacesContext fc = FacesContext.getCurrentInstance();
    if (fc == null) {
      return null;
    }
    
    ExternalContext ec = fc.getExternalContext();
    Object context = ec.getContext();
    if (context instanceof ServletContext) {
      return (ServletContext)context;
    }
    
    return null;
  }

  public static void resetMdsSession() {
    ADFContext adfContext = ADFContext.getCurrent();

    _LOGGER.severe("JDOE:::: resetMdsSession");
    System.out.println("JDOE:::: resetMdsSession");
    
    // The sandbox name is cleared before the session is released, so the next session is not
    // created against the old sandbox.
    ADFSessionOptionsFactoryImpl.setSandboxNameInSession(null);
    
    if(adfContext != null) {
      if (adfContext.hasMDSSession()) {
        _LOGGER.severe("JDOE:::: resetMdsSession - releasing existing MDS Session");
        System.out.println("JDOE:::: resetMdsSession - releasing existing MDS Session");
        // Releasing the session forces the next MDS access to build a new session that uses the
        // factory installed below.
        adfContext.releaseMDSSession();
      }
      
      _LOGGER.severe("JDOE:::: resetMdsSession - Setting SessionOptionsFactory to default");
      System.out.println("JDOE:::: resetMdsSession - Setting SessionOptionsFactory to default");
      
      // Session options that copy only the isolation level, locale and customization config
      ConfigUtils.setSessionOptionsFactory(adfContext, new SessionOptionsFactory() {
        public SessionOptions createSessionOptions(SessionOptions defaultSessionOptions) {
          // Only the isolation level, locale and customization config are carried over; any other
          // option on the defaults is dropped.
          return new SessionOptions(defaultSessionOptions.getIsolationLevel(), defaultSessionOptions.getLocale(),
                                    defaultSessionOptions.getCustConfig());
        }
      });
    }
  }

  public static MDSSession getMdsSessionOrFail() {
    ADFContext adfContext = ADFContext.getCurrent();

    _LOGGER.severe("JDOE:::: getMdsSessionOrFail()");
    System.out.println("JDOE:::: getMdsSessionOrFail()");

    if (adfContext != null) {
      // Retrieve the MDS session and if it is not null, return it
      Object mdsSessionObj = adfContext.getMDSSessionAsObject();
      // A missing session and a null session both lead to the IllegalStateException below; this
      // method never returns null.
      MDSSession mdsSession = (MDSSession) mdsSessionObj;
      if (mdsSession != null) {
        _LOGGER.severe("JDOE:::: getMdsSessionOrFail() - session = " + mdsSessionObj.hashCode() + "   identity=" +
                       System.identityHashCode(mdsSessionObj));
        System.out.println("JDOE:::: getMdsSessionOrFail() - session = " + mdsSessionObj.hashCode() + "   identity=" +
                           System.identityHashCode(mdsSessionObj));
        return mdsSession;
      }
    }
    // If we made it this far then the MDS session could not be retrieved, throw an exception to
    // indicate failure
    throw new IllegalStateException("Could not obtain the active MDS session");
  }
  
  public static void flushMds(MDSSession session) throws Exception {
    // Add a listener to log the exception on a failed flush, then begin
    // the flush
    MDSTransManager.addListener(new SingleFlushListener());
    // The listener is registered before the flush begins so that a failure during the flush is
    // reported to it.
    MDSTransManager.beginFlushCurrentMDSSess();
    try {
      // Commit the MDS contents
      MDSTransManager.endFlushCurrentMDSSess();
    } catch (Exception ex) {
      // Commit failures are logged and rethrown, so callers of flushMds do not report success.
      _LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Creates a new, empty Document
   * @return The new empty document or NULL if no document could be created.
   */
  public static Document createNewDocument() {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();
      return db.newDocument();
    } catch (ParserConfigurationException pce) {
      return null;
    }
  }

  /**
   * Returns the canonical name for the given DocumentName object, which denotes a Resource being
   * managed in a repository.  This effectively means that the base document name is used, with
   * any versioning information stripped from the URL, the prefix removed, and then properly
   * unescaped according to the escaping rules in escapePath.  We make one exception to that case -
   * if the document is a .mfrresource document, the .mfrresource extension will be stripped, since
   * this is a special file that is formed as part of a document reference.
   * @param prefix The path prefix to strip from the absolute document name.
   * @param docName The DocumentName object to get the base canonical name of.
   * @return The canonical name for this DocumentName's resource.
   */
  public static String getCanonicalName(String prefix, DocumentName docName) {
    // The base document name is used when there is one, so versioned names of the same resource
    // map to the same canonical name.
    DocumentName parent = docName.getBaseDocumentName();
    if (parent != null) {
      docName = parent;
    }
    String fileName = docName.getAbsoluteName();

    // Strip off the prefix, we don't care about anything prior to this for
    // a canonical filename
    fileName = fileName.substring(prefix.length());

    // For ".mfrresource" files, we are formatting the canonical name
    // to the base file name without the .mfrresource part
    if (fileName.endsWith(".mfrresource")) {
      // For example "pkg/a.xml.mfrresource" becomes "pkg/a.xml", which is then unescaped.
      fileName = fileName.substring(0, fileName.length() - ".mfrresource".length());
    }

    return unescapePath(fileName);
  }

  /**
   * The rules for escaping the given path for usage in MDS are as follows:
   *
   * 1. Replace '@' with '__ESC_AT_ESC__'
   * 2. Replace '~' with '__ESC_TIL_ESC__'
   * @param orig The original (unescaped) path
   * @return The escaped form of the path.
   */
  public static String escapePath(String orig) {
    // Escape '@', '~' and do nothing else
    orig = orig.replace("@", "__ESC_AT_ESC__");
    // For example "a@b~c" becomes "a__ESC_AT_ESC__b__ESC_TIL_ESC__c"; unescapePath reverses both
    // replacements.
    orig = orig.replace("~", "__ESC_TIL_ESC__");
    return orig;
  }

  /**
   * Unescapes the given path, according to the rules denoted in the escapePath method.
   * @param escaped The original (escaped) path.
   * @return The unescaped form of the path.
   */
  public static String unescapePath(String escaped) {
    // Unescape '@' and '~' characters immediately
    escaped = escaped.replace("__ESC_AT_ESC__", "@");
    escaped = escaped.replace("__ESC_TIL_ESC__", "~");
    return escaped;
  }

  /**
   * Returns the temporary directory for the given servlet.
   * @param sc The servlet context
   * @return The temporary directory for the servlet described by sc.
   */
  public static File getTempDirectory(ServletContext sc) {
    return (File) sc.getAttribute("javax.servlet.context.tempdir");
  }

  /**
   * Returns a TemporaryFileCache meant for managing MD5 digest file caches in the system temporary directory.
   * It is expected that the user will call the delete method on the returned object when done with the file.
   * @param tmpDir The system temporary directory for this servlet.
   * @param is The InputStream providing a source of bytes to populate the cache with.
   * @return The returned TemporaryFileCache object.
   */
  public static TemporaryFileCache getTemporaryCache(File tmpDir, InputStream is) throws IOException {
    // Create a randomly generated temporary file - NOTE that this does not create an actual
    // file!  It will select a name but it does not "touch" it
    File tmpFile = randomTempFile(tmpDir);

    // Return a new file cache object to store this information
    return new TemporaryFileCache(tmpFile, is);
  }

  /**
   * Returns a randomly generated temporary file within the specified temporary directory.
   * This is meant to be used as a cache for file contents.
   * @param tmpDir The temporary directory for the system.
   * @return A new temporary file
   */
  public static File randomTempFile(File tmpDir) throws IOException {
    // Make sure the appropriate directory exists under the tempDirectory
    File mobreposTempDir = new File(tmpDir, "mobile-repos-file-cache");
    // We ignore whether or not this gets created
    mobreposTempDir.mkdir();
    String randomFileName;
    // Sixteen letters from a 52-letter alphabet are used; whether a file with this name already
    // exists is not checked.
    randomFileName = RepositoryInternalUtils.createRandomString(16);

    // Note that the temp file we're returning does not exist yet
    return new File(mobreposTempDir, randomFileName);
  }

  /**
   * Simple facade class for writing to cache files for storing information
   * for later downloading, without having to keep it in memory.
   */
  public static final class TemporaryFileCache {
    private TemporaryFileCache(File tmpFile, InputStream is) throws IOException {
      // Obtain a file output stream to the temp file, this will create the file
      ResourceUtils.copy(is, new FileOutputStream(tmpFile));

      // Save the file in order to obtain an input stream from it
      _f = tmpFile;
    }

    /**
     * Obtains the stream that was previously serialized to this object's temporary file.
     * @param autoDeleteOnClose If TRUE, the temporary file is deleted when the returned stream is closed.
     * @return An input stream providing the serialized contents of the cached data.
     */
    public InputStream getStream(boolean autoDeleteOnClose) throws IOException {
      FileInputStream fis = new FileInputStream(_f);
      if (autoDeleteOnClose) {
        // With auto-delete, the wrapper removes the file on close, so delete() should not also be
        // relied on for that stream.
        return new TemporaryFileCacheCloseSupport(_f, fis);
      }

      return fis;
    }

    /**
     * Deletes the temporary file associated with this object.
     */
    public void delete() throws IOException {
      _f.delete();
    }

    // The underlying temporary file being managed by this object.
    private final File _f;
  }

  /**
   * Input stream that deletes its temporary file when closed.
   */
  private static final class TemporaryFileCacheCloseSupport extends InputStream {
    public TemporaryFileCacheCloseSupport(File f, FileInputStream fis) throws IOException {
      _f = f;
      _in = fis;
    }

    /**
     * Delegates to the underlying file stream.
     */
    @Override
    public int read() throws IOException {
      return _in.read();
    }

    /**
     * Delegates to the underlying file stream.
     */
    @Override
    public int read(byte[] b) throws IOException {
      return _in.read(b);
    }

    /**
     * Delegates to the underlying file stream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return _in.read(b, off, len);
    }

    /**
     * Delegates to the underlying file stream.
     */
    @Override
    public long skip(long n) throws IOException {
      return _in.skip(n);
    }

    /**
     * Delegates to the underlying file stream.
     */
    @Override
    public int available() throws IOException {
      return _in.available();
    }

    /**
     * Closes this stream and the underlying file stream, then deletes the temporary file.
     */
    @Override
    public void close() throws IOException {
      super.close();
      // The stream is closed before the file is deleted, because an open file cannot be deleted on
      // some platforms.
      _in.close();
      _f.delete();
    }

    private final File _f;
    private final InputStream _in;
  };

  /**
   * Simple flush listener that logs any exception that occurs for the single
   * flush operation.  The call to this listener should be made before the
   * flush is initiated.
   */
  private static final class SingleFlushListener implements MDSTransResetListener {
    public void postFlushException(MDSTransContext mdsTransCon) {
      _LOGGER.log(Level.SEVERE, "MDS postFlushException", mdsTransCon.getException());
    }

    public Object getClientContext() {
      return null;
    }

    public void postSuccessfulFlush(MDSTransContext mdsTrasnCon) {
    }
  }

  /**
   * Returns the content type for the given path according to its extension.
   * @param path The path whose content type should be guessed.
   * @return The guessed (via extension) content type for the given path.
   */
  public static String guessContentType(String path) {
    // Some application metadata files we want treated as plain XML,
    // they each have a known file extension
    String ext = getExtension(path);
    // The known XML extensions take precedence over the platform's guess, which may not recognise
    // them or may classify them differently.
    if ((ext != null) && isXmlExtension(ext)) {
      return "text/xml";
    }

    // Otherwise use the system-configured content type for guessing
    return URLConnection.guessContentTypeFromName(path);
  }

  /**
   * Returns the portion of the version string before the first period.  This is used to determine
   * if a file corresponds to the same version of the application or not.
   * @param applicationVersion The original version string
   * @return The portion of the version string before the first period
   */
  public static String getApplicationVersionPrefix(String applicationVersion) {
    if (applicationVersion == null) {
      return null;
    }

    // For example "12.3.1" gives "12", and a version string with no period is returned whole.
    int periodLoc = applicationVersion.indexOf(".");
    if (periodLoc == -1) {
      return applicationVersion;
    }

    return applicationVersion.substring(0, periodLoc);
  }

  /**
   * Returns TRUE if the given "known" version starts with the given prefix,
   * or, when no prefix is given, equals the given "to match" version.
   *
   * For example, "1.0.0" would match "1".
   *
   * The "toMatchPrefix" argument is meant to be passed in as the getApplicationVersionPrefix()
   * result on the "toMatch" parameter.
   * @param knownVersion "Known" version string to match
   * @param toMatchPrefix The pre-calculated prefix for the "toMatch" string
   * @param toMatch "To match" version string
   * @return TRUE if the versions match.
   */
  public static boolean matchesApplicationVersion(String knownVersion, String toMatchPrefix, String toMatch) {
    if (knownVersion == null) {
      return false;
    }

    // When a prefix is given, toMatch itself is ignored, and only the start of knownVersion up to
    // its first period is compared, so "10.0" does not match "1".
    if (toMatchPrefix != null) {
      return knownVersion.equals(toMatchPrefix) || knownVersion.startsWith(toMatchPrefix + ".");
    }

    return knownVersion.equals(toMatch);
  }

  public static boolean matchesVersion(String knownVersion, String toMatch) {
    // Match against the prefix of the "to match" version
    String toMatchPrefix = getApplicationVersionPrefix(toMatch);
    return matchesApplicationVersion(knownVersion, toMatchPrefix, toMatch);
  }

  /**
   * Returns the extension portion of the given file name.  Returns NULL if no extension could be determined for the given file.
   * @param path Path of the file to examine for extension.
   * @return Returns the extension including the leading dot, or NULL
   */
  public static String getExtension(String path) {
    String ext = null;
    // The extension is taken from the last dot and includes the dot, so "a/b.xml" gives ".xml",
    // and a name with no dot gives null.
    int lastDot = path.lastIndexOf(".");
    if (lastDot != -1) {
      ext = path.substring(lastDot);
    }
    return ext;
  }
  
  public static String getFileName(String path) {
    String fileName = path;
    int lastSlash = fileName.lastIndexOf("/");
    if (lastSlash == -1) {
      return fileName;
    } 
    else if (lastSlash == (fileName.length() - 1)) {
      return "";
    } 
    else {
      return fileName.substring(lastSlash + 1);
    }
  }

  /**
   * Returns true if the given extension belongs to a known XML format file.
   * @param ext The file extension
   * @return TRUE if the file extension corresponds to a known XML format file.
   */
  public static boolean isXmlExtension(String ext) {
    // Extensions that are always treated as XML
    boolean isXml = ".xml".equals(ext) || ".rptest".equals(ext) || ".dcx".equals(ext) || ".cpx".equals(ext) ||
                    ".amx".equals(ext) || ".xlf".equals(ext) || ".wsdl".equals(ext) || ".jsf_diagram".equals(ext) ||
                    ".amxf".equals(ext);

    if (isXml)
      return true;

    // Otherwise check whether a file name with this extension is detected as "text/xml".
    String contentType = URLConnection.guessContentTypeFromName("file" + ext);
    return "text/xml".equals(contentType);
  }

  /**
   * Converts a Document object to a string buffer.
   * @param doc The Document to convert to a string.
   * @return The Document's contents as a string (NULL if the write-out failed).
   */
  public static String documentToString(Document doc) {
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }

    return null;
  }

  /**
   * Converts the given string into a Document DOM format.  NULL is returned if the parsing failed.
   * @param string The string to convert into document form.
   * @return The document form of the string or NULL if the conversion could not be completed.
   */
  public static Document stringToDocument(String string) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // This is applied before the parser is created, so the settings take effect for the string
      // being parsed.
      _disableExternalEntities(dbf);
      return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }

    return null;
  }

  /**
   * Turns off resolution of external entities and DTDs, ignoring features the parser does not support.
   * @param dbf The factory to configure.
   */
  private static void _disableExternalEntities(DocumentBuilderFactory dbf) {
    String[] features = { "http://xml.org/sax/features/external-general-entities",
                          "http://xml.org/sax/features/external-parameter-entities",
                          "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
    for (String feature : features) {
      try {
        // A parser that does not support one of these features throws, and the remaining features
        // are still tried.
        dbf.setFeature(feature, false);
      } catch (ParserConfigurationException pce) {
      }
    }
    dbf.setXIncludeAware(false);
  }
  
  /**
   * Copies the given InputStream to String, ending each of its lines with a line feed.
   * NULL is returned if the conversion could not be completed.
   * @param inputStream  The input stream to convert into a string.
   * @return The contents of the stream as a string or NULL if the conversion could not be completed.
   * @throws Exception
   */
  public static String inputStreamToString(InputStream inputStream) throws Exception {
    BufferedReader bufferedReader = null;
    String readLineString;
    StringBuilder stringBuilder = new StringBuilder();
    try {
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
      
      // readLine drops line terminators, so each line gets a line feed back: "a\r\nb" is returned
      // as "a\nb\n".
      while( (readLineString = bufferedReader.readLine()) != null) {
        stringBuilder.append(readLineString).append('\n');
      }
          
    } catch(Exception ex) {
      _LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      return null;
    }finally {
      if(bufferedReader != null) {
        bufferedReader.close();
      }
    }
    return stringBuilder.toString();
  }
  
  /**
   * Converts the given InputStream into a Document DOM format. NULL is returned if the conversion could not be completed.
   * @param inputStream  The input stream to convert into document form.
   * @return The document form of the string or NULL if the conversion could not be completed.
   * @throws Exception
   */
  public static Document inputStreamToDocument(InputStream inputStream) throws Exception {
    // If reading fails, the null string makes stringToDocument log the error and return null.
    return stringToDocument(inputStreamToString(inputStream));
  }

  /**
   * Diffs two DOMs semantically.
   *
   * The diff does the following things:
   *
   * 1. Walks both documents depth-first in parallel, visiting element and CDATA section nodes.
   * The node types must match at every step.
   *
   * 2. For elements, compares local names, namespaces and all attributes (a *missing* attribute results
   * in a comparison failure - order of attributes doesn't matter), then their text values.
   *
   * 3. Text values are compared after trimming; values that are just white space (as determined by
   * String.trim() on the value) are treated as absent.
   * @param doc1 The first DOM to diff.
   * @param doc2 The DOM to diff against the first DOM.
   * @return TRUE if the XML contents are not semantically different between doc1 and doc2.
   *         Note that the Document objects could still have different content representations that
   *         introduce differences from the DOM tree perspective.
   */
  public static boolean diffDocumentsSemantically(Document doc1, Document doc2) {
    TraversalIterator itor1 = new TraversalIterator(doc1);
    TraversalIterator itor2 = new TraversalIterator(doc2);

    // Grab the first nodes, if there are none then this is a failure
    Node n1 = itor1.nextNode();
    Node n2 = itor2.nextNode();

    // Fail if the first document has no nodes but the second does
    if ((n1 == null) && (n2 != null)) {
      return false;
    }

    // When neither document has any element or CDATA node, n2 is null on the first pass, so the
    // result is false.
    do {
      // Bail if we went past the end of target
      if (n2 == null) {
        return false;
      }

      // Element nodes must match in type all the way along
      int nodeType = n1.getNodeType();
      if (nodeType != n2.getNodeType()) {
        return false;
      }

      // Grab namespace URIs on n1/n2 
      String n1Uri = n1.getNamespaceURI();
      String n2Uri = n2.getNamespaceURI();
      
      // Local names and namespaces must match
      if (Node.ELEMENT_NODE == nodeType) {
        if (!n1.getLocalName().equals(n2.getLocalName())) {
          return false;
        }
        // A null namespace matches only another null namespace; a null and an empty string are
        // treated as different.
        if(n1.getNamespaceURI() == null){
          if(n2.getNamespaceURI() != null){
            return false;
          }
        }else if (!n1.getNamespaceURI().equals(n2.getNamespaceURI())) {
          return false;
        }
        // Diff all the attributes within the node
        if (!_diffAttributes((Element) n1, (Element) n2)) {
          return false;
        }
        // Check text node string equivalency depending on result
        String txtValue1 = DomUtils.getTextNodeValue(n1);
        String txtValue2 = DomUtils.getTextNodeValue(n2);

        if (!_checkStringSemanticEquality(txtValue1, txtValue2)) {
          return false;
        }
      }
      // Check CDATA section string equivalency
      else if (Node.CDATA_SECTION_NODE == nodeType) {
        String t1 = n1.getNodeValue();
        String t2 = n2.getNodeValue();

        if (!_checkStringSemanticEquality(t1, t2)) {
          return false;
        }
      }

      // Grab the next node
      n1 = itor1.nextNode();
      n2 = itor2.nextNode();
    } while (n1 != null);

    // We're a success if we both got done at the same time
    return n2 == null;
  }

  private static boolean _checkStringSemanticEquality(String txtValue1, String txtValue2) {
    // Treat whitespace-only values as absent
    if ((txtValue1 != null) && "".equals(txtValue1.trim())) {
      // Whitespace-only text is treated as null, so "  " and no text at all compare as equal.
      txtValue1 = null;
    }
    if ((txtValue2 != null) && "".equals(txtValue2.trim())) {
      txtValue2 = null;
    }

    // If exactly one of them is blank text, this is a failure
    if (((txtValue1 == null) && (txtValue2 != null)) || ((txtValue1 != null) && (txtValue2 == null))) {
      return false;
    } 
    else if (txtValue1 != null) {
      // Finally, compare the trimmed values
      if (!txtValue1.trim().equals(txtValue2.trim())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Basic DOM iterator implementation, filtering for element and CDATA section nodes
   * in the DOM document to diff.
   */
  private static class TraversalIterator extends TreeTraversalNodeIterator {

    private TraversalIterator(Document d) {
      super(DocumentTreeTraversal.INSTANCE, d);
    }

    @Override
    public int getWhatToShow() {
      // Show element nodes and CDATA section nodes
      return NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_CDATA_SECTION;
    }
  }

  private static boolean _diffAttributes(Element e1, Element e2) {
    // Iterate through all the attributes on the first DOM and fail if
    // any are missing or have a different value than the corresponding
    // attribute on the second DOM.
    // Filter the xml namespace attributes
    NamedNodeMap attrs = e1.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String ns = a.getNamespaceURI();
      // Namespace declarations and xml: attributes are skipped, so documents that bind the same
      // namespaces with different prefixes can still compare as equal.
      if (!_XMLNS_NAMESPACE.equals(ns) && !_XML_NAMESPACE.equals(ns)) {
        String attrName = a.getName();
        String e1Val = a.getValue();
        // The lookup uses the namespace plus the local part of the qualified name, because e2 may
        // use a different prefix for the same namespace.
        String e2Val = e2.getAttributeNS(ns, _withoutNamespacePrefix(attrName));
        // A missing attribute on e2 reads as an empty string
        if (!e1Val.equals(e2Val)) {
          return false;
        }
      }
    }

    // Otherwise, go in the opposite iteration order, checking if the attribute is missing
    // or different on the first DOM entry
    attrs = e2.getAttributes();
    // Checking from the other side catches attributes present only on e2; a missing attribute on
    // e1 reads as "" in the same way.
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String ns = a.getNamespaceURI();
      if (!_XMLNS_NAMESPACE.equals(ns) && !_XML_NAMESPACE.equals(ns)) {
        String val = e1.getAttributeNS(a.getNamespaceURI(), _withoutNamespacePrefix(a.getName()));
        // If it is missing or different, we're not the same
        if (!a.getValue().equals(val)) {
          return false;
        }
      }
    }

    // The attributes are the same on both elements
    return true;
  }

  /**
   * Simple class for throwing away output from an InputStream source.
   */
  public static final class DevNull extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      // Do nothing
    }
  }

  /**
   * Returns the MD5 digest of the data present in the given
   * InputStream.  The caller should assume that the input stream will be at EOF
   * at the conclusion of execution of this method call.
   * @param in The input stream to digest into MD5 contents.
   * @return The MD5 digest of the stream if it can be calculated or NULL otherwise.
   */
  public static String digestStream(InputStream in) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");

      // Wrap the input stream in a DigestInputStream and write the contents out to
      // /dev/null
      DigestInputStream digestStream = new DigestInputStream(in, messageDigest);
      // Copying the stream into DevNull reads it to EOF, which feeds every byte through the
      // digest.
      ResourceUtils.copy(digestStream, new DevNull());

      // Return the result as a hex string
      byte[] resultBytes = messageDigest.digest();
      
      return toHex(resultBytes);
    } catch (IOException ioe) {
      // I/O failures are thrown as unchecked exceptions, whereas a missing MD5 algorithm returns
      // null.
      throw new RuntimeException("Error digesting source", ioe);
    } catch (NoSuchAlgorithmException nsae) {
      return null;
    }
  }

  /**
   * Creates a new MD5 message digest or NULL if that algorithm does not
   * exist on the system.
   * @return A new MD5 message digest or NULL.
   */
  public static MessageDigest md5Digest() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException nsae) {
      return null;
    }
  }

  /**
   * Writes the contents of the given <code>byte</code> array as a hex string in the 
   * return string.
   * @param data The data to transform to hex.
   * @return The data represented as hex.
   */
  public static String toHex(byte[] data) {
    // 2 output digits per input byte
    int l = data.length;
    // Create an output buffer of twice the input length so we can drop in hex digits as
    // we process the source array
    char[] out = new char[l << 1];
    // Now, create hex digits from each byte of contents
    int j = 0;
    for (int i = 0; i < l; i++) {
      // A Java byte is signed, so each nibble is masked out before indexing; for the byte 0xAB
      // (-85), 0xF0 & -85 is 0xA0, shifted right by 4 gives 10 for 'a', and 0x0F & -85 is 11 for
      // 'b', giving "ab".
      out[j++] = _DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
      out[j++] = _DIGITS_LOWER[0x0F & data[i]];
    }
    // Format it as a string for final output
    return new String(out);
  }

  // Lowercase hex digits
  private static final char[] _DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Returns the string content safely base64 encoded, with all unsupported results transformed into a filesystem-safe substitute.
   * @param s The string to encode.
   * @return The safely base 64 encoded string
   * @exception IOException if an I/O error occurs during the streaming operation
   */
  public static String safeBase64Encode(String s) throws IOException {
    // Base64 encode the string
    StringWriter base64 = new StringWriter();
    Base64OutputStream out = new Base64OutputStream(base64);
    // The string is encoded as UTF-8 bytes before base64, which matches the decoding in
    // safeBase64Decode.
    ResourceUtils.copy(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), out);

    // Transform disallowed characters into safe replacements
    String raw = base64.toString();
    // Standard base64 output never contains '-', so each two-character replacement stays
    // unambiguous when safeBase64Decode reverses it; for example "ab+/==" becomes "ab-p-s-e-e".
    raw = raw.replace("/", "-s");
    raw = raw.replace("+", "-p");
    raw = raw.replace(".", "-d");
    return raw.replace("=", "-e");
  }

  /**
   * Convers a safely base 64 encoded string back into its normal base 64 constituent form and reverses whatever transforms were applied to the
   * string to make it safe.  NOTE that this method does NOT validate whether or not the string has a valid base 64 character set!
   * @param s The base64 encoded string.
   * @return A string that represents the base64 decoded value.
   * @exception IOException if an I/O error occurs while decoding the source string s
   */
  public static String safeBase64Decode(String s) throws IOException {
    // Transform safe replacement characters back into their disallowed character set
    s = s.replace("-s", "/");
    s = s.replace("-p", "+");
    s = s.replace("-d", ".");
    s = s.replace("-e", "=");

    // Base64 decodes the string
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    Base64InputStream in = new Base64InputStream(new StringReader(s));
    ResourceUtils.copy(in, decoded);
    // By convention the decoded bytes should be UTF-8 strings
    return new String(decoded.toByteArray(), "UTF-8");
  }

  /**
   * Encodes the given string into JSON-safe output.  In practice this means that backslashes, double quotes and line
   * breaks should be escaped with backslashes.
   * @param s The string to encode
   * @return The string safe to use as a value within a JSON text body.
   */
  public static String jsonEncodeString(String s) {
    // Backslashes first, so the backslashes added for the other chars are not doubled
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
  }

  /**
   * Encodes the given string for use as an XML attribute value.
   * @param s The string to encode
   * @return The string safe to use within a double quoted XML attribute.
   */
  public static String xmlEncodeString(String s) {
    // The ampersand first, so the entities added for the other chars are not escaped again
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Returns a listing of the matching MDS documents, querying the MDS instance.
   */
  public static List<String> getMdsListing(String startPath, String searchCriteria) {
    return getMdsListing(startPath, searchCriteria, null);
  }

  /**
   * Returns a listing of the matching MDS docuements.
   * @param startPath The starting path for the retrieval.
   * @param searchCriteria The file mask to retrieve.
   * @param sandbox If non-NULL, the query runs against the current MDS session instead of the MDS instance.
   * @return The MDS files corresponding to startPath and searchCriteria, relative to startPath
   */
  public static List<String> getMdsListing(String startPath, String searchCriteria, String sandbox) {
    MDSSession mdsSession = getMdsSessionOrFail();

    List<String> results = new ArrayList<String>();
    Condition files = ConditionFactory.createNameCondition(startPath, searchCriteria, true);
    MOQuery q = null;
    if (sandbox != null) {
      // With a sandbox, the query runs through the session, which can see sandbox contents;
      // otherwise it runs against the base MDS instance.
      q = QueryFactory.createMOQuery(mdsSession, files);
    } else {
      q = QueryFactory.createMOQuery(mdsSession.getMDSInstance(), files);
    }
    Iterator<MOResult> queryResults = q.execute();

    // Grab all the results for the query, translating the MDS name into canonical form
    try {
      while (queryResults.hasNext()) {  
        // Add the contents in canonical form
        MOResult result = queryResults.next();
        // Each name is made relative to startPath and unescaped, so startPath must be the leading
        // part of every result name.
        String fileName = getCanonicalName(startPath, result.getMOName());
        results.add(fileName);
      }
    } finally {
      // The query is closed even if iterating over the results or building a canonical name
      // throws.
      q.close();
    }

    // Callers receive a read-only list.
    return Collections.unmodifiableList(results);
  }
  
  public static List<MOReference> getMdsReferences(String startPath, String searchCriteria) {
    MDSSession mdsSession = getMdsSessionOrFail();

    List<MOReference> results = new ArrayList<MOReference>();
    Condition files = ConditionFactory.createNameCondition(startPath, searchCriteria, true);
    // This always queries the MDS instance, not the session, so it has no sandbox view.
    MOQuery q = QueryFactory.createMOQuery(mdsSession.getMDSInstance(), files);
    Iterator<MOResult> queryResults = q.execute();

    // Grab all the results for the query
    try {
      while (queryResults.hasNext()) {
        // Add the MO reference of each result
        MOResult result = queryResults.next();
        results.add(result.getMOReference());
      }
    } finally {
      q.close();
    }

    return Collections.unmodifiableList(results);
  }

  /**
   * Creates a random alphabetic string with the given number of characters.
   * @param numChars The number of characters to generate into a random string.
   * @return A string of the length numChars consisting of only letters.
   */
  public static String createRandomString(int numChars) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < numChars; i++) {
      sb.append(_randomChar());
    }
    return sb.toString();
  }

  public static void writeCatalogXmlResponse(BufferedWriter out, ContentRepository repos, Collection<Reference> references, Map<String, String> digestMap,
                                             FileAccessInfo fileAccessInfo, Catalog catalog,
                                             String previousLabelDiff, String sandbox) throws IOException {
    // Output the XML prefix information
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.newLine();
    out.write(String.format("<contentRepositoryCatalog xmlns=\"%s\" applicationId=\"%s\" size=\"%d\" versionLabel=\"%s\" timestamp=\"%d\" " +
                                "description=\"%s\"", "http://xmlns.oracle.com/adfmf/repository", repos.getApplicationId(), references.size(), catalog.getVersionLabel(),
                            catalog.getTimestamp(), xmlEncodeString(catalog.getDescription())));

    String applicationVersion = catalog.getApplicationVersion(); 
    if (applicationVersion != null){
      out.write(String.format(" applicationVersion=\"%s\"", applicationVersion));
    }

    String custVersion = catalog.getCustomizationVersion();
    if (custVersion != null){
      out.write(String.format(" customizationVersion=\"%s\"", custVersion));
    }
    
    // Inject in the diffVersionLabel in case this is a diff
    if (previousLabelDiff != null) {
      out.write(String.format(" diffVersionLabel=\"%s\"", previousLabelDiff));
    }
    // Inject in the sandbox in case this is a sandbox result
    if (sandbox != null) {
      out.write(String.format(" sandbox=\"%s\"", sandbox));
    }

    out.write(">");
    out.newLine();

    for (Reference reference : references) {
      String path = reference.getPath();
      
      long timestamp = reference.getTimestamp();

      // Take the digest from the file access info if present, otherwise from the digest map
      String digest = fileAccessInfo != null ? fileAccessInfo.getFileDigest(path) : digestMap.get(path);
      out.write(String.format("  <listing path=\"%s\" timestamp=\"%d\" checksum=\"%s\" ", path, timestamp, digest));
      // Add in the resource operation metadata (if any)
      ContentMetadata cm = catalog.getMetadata();
      String opMode = cm.getResourceMetadata(path, ContentMetadata.Metadata.OPERATION_MODE);
      if (opMode != null) {
        out.write(String.format("operation=\"%s\" ", opMode));
      }
      out.write("/>");
      out.newLine();
    }

    out.write("</contentRepositoryCatalog>");
    out.newLine();
  }

  /**
   * Writes the JSON encoded response of the catalog to the given output stream.
   * @param out The writer to write to.
   * @param repos The repository we are serializing the catalog for.
   * @param references The References to the managed resources
   * @param digestMap The digest map (optional if fileAccessInfo != NULL)
   * @param fileAccessInfo The file access information for a particular version of the catalog (optional if digestMap != NULL)
   * @param catalog The catalog information to serialize
   * @param previousLabelDiff Non-NULL if this catalog is the result of calculating a diff between
   *                          versions
   * @param sandbox Non-NULL if this catalog is representing an MDS sandbox.
   * @exception IOException On write error with the output data.
   */
  public static void writeCatalogJsonResponse(BufferedWriter out, ContentRepository repos, Collection<Reference> references, Map<String, String> digestMap,
                                              FileAccessInfo fileAccessInfo, Catalog catalog,
                                              String previousLabelDiff, String sandbox) throws IOException {
    out.write("{");
    out.newLine();
    out.write("  \"contentRepositoryCatalog\": {");
    out.newLine();
    out.write(String.format("    \"applicationId\": \"%s\",", repos.getApplicationId()));
    out.newLine();
    // The size written is references.size(), so it always matches the number of listing entries
    // written below.
    out.write(String.format("    \"size\": %d,", references.size()));
    out.newLine();
    out.write(String.format("    \"versionLabel\": \"%s\",", catalog.getVersionLabel()));
    out.newLine();
    // The timestamp is written as a quoted string, matching the per-listing timestamps below.
    out.write(String.format("    \"timestamp\": \"%d\",", catalog.getTimestamp()));
    out.newLine();
    String desc = jsonEncodeString(catalog.getDescription());
    out.write(String.format("    \"description\": \"%s\",", desc));
    out.newLine();

    String applicationVersion = catalog.getApplicationVersion(); 
    if (applicationVersion != null){
      out.write(String.format("    \"applicationVersion\": \"%s\",", applicationVersion));
      out.newLine();
    }
    
    String custVersion = catalog.getCustomizationVersion();
    if (custVersion != null){
      out.write(String.format("    \"customizationVersion\": \"%s\",", custVersion));
      out.newLine();
    }
    // Inject in the diffVersionLabel in case this is a diff
    if (previousLabelDiff != null) {
      out.write(String.format("    \"diffVersionLabel\": \"%s\",", previousLabelDiff));
      out.newLine();
    }
    // Inject in the sandbox in case this is a sandbox result
    if (sandbox != null) {
      out.write(String.format("    \"sandbox\": \"%s\",", sandbox));
      out.newLine();
    }

    out.write("    \"listing\": [");
    // The comma is written before every entry except the first, so the listing never has a
    // trailing comma, and an empty collection produces "[ ]" across lines.
    boolean hasBefore = false;

    for (Reference reference : references) {
      String path = reference.getPath();

      // Take the digest from the file access info if present, otherwise from the digest map
      String digest = fileAccessInfo != null ? fileAccessInfo.getFileDigest(path) : digestMap.get(path);
      if (hasBefore) {
        out.write(",");
      }
      out.newLine();
      out.write(String.format("      { \"path\": \"%s\", \"timestamp\": \"%d\", \"checksum\": \"%s\" ", path, reference.getTimestamp(), digest));

      // Add in the resource operation metadata (if any)
      ContentMetadata cm = catalog.getMetadata();
      String opMode = cm.getResourceMetadata(path, ContentMetadata.Metadata.OPERATION_MODE);
      if (opMode != null) {
        out.write(String.format(", \"operation\": \"%s\"", opMode));
      }

      out.write("}");

      hasBefore = true;
    }

    out.newLine();
    out.write("    ]");
    out.newLine();

    out.write("  }");
    out.newLine();
    out.write("}");
    out.newLine();
  }

  /**
   * Adds any implementations of the given service from the given location to the given set of names.
   * @param cl The ClassLoader used for querying providers
   * @param location ResourceStream location, e.g. "META-INF/services/service.full.name"
   * @param implNames The implementation names already discovered
   */
  public static void collectServiceImplementations(ClassLoader cl, String location, HashSet<String> implNames) throws IOException {
    // Read every service listing resource at the given location
    Enumeration<URL> reposLocations = cl.getResources(location);
    while (reposLocations.hasMoreElements()) {
      // Next resource location
      URL loc = reposLocations.nextElement();
      BufferedReader in = null;

      try {
        in = new BufferedReader(new InputStreamReader(loc.openStream(), StandardCharsets.UTF_8));
        // Read each line, removing comments and blank lines
        for (String nextLine = in.readLine(); nextLine != null; nextLine = in.readLine()) {
          // Comments after '#' and blank lines are dropped, and because implNames is a set, a
          // class listed more than once is added only once.
          String clazz = _parseServiceLine(nextLine);
          if (clazz != null) {
            implNames.add(clazz);
          }
        }
      } finally {
        if (in != null) {
          // Nothing we can do to fix this except get the contents closed as safely as
          // possible
          try {
            // A failure on close is ignored so that the remaining resource locations are still
            // read.
            in.close();
          } catch (IOException ioe) {
          }
        }
      }
    }
  }

  /**
   * Gets the EL Resolved properly encoded xml as an inputstream with EL Expressions resolved from the given original stream(which might contain
   * Expressions).
   * @param inputStream having the EL expressions
   * @return InputStream of encoded xml with the EL Expressions resolved
   * @throws Exception
   */
  public static final InputStream getResolvedELInputStream(InputStream inputStream) throws Exception {
    return getResolvedELInputStream(inputStreamToDocument(inputStream));
  }
  
  /**
   * Gets the EL Resolved properly encoded xml as an inputstream with EL Expressions resolved from the given original Document(which might contain
   * Expressions).
   * @param connectionsDocument
   * @return InputStream of encoded xml with the EL Expressions resolved
   * @throws Exception
   */
  public static final InputStream getResolvedELInputStream(final Document connectionsDocument) throws Exception {
    // resolve EL Expressions
    if (ADFElHelper.isElExpression(documentToString(connectionsDocument))) {
      // Resolve the expressions within a fresh ADF context
      final List<String> resultList = new ArrayList<String>();
      // A fresh ADF context is used rather than the caller's, and the results are passed out
      // through resultList because the anonymous task cannot return a value.
      new ADFContextTask() {
        @Override
        protected void performTask(Object context, Object session, Object request, Object response) throws IOException {
          // runtimeExportWithELsResolvedNoValidate is to be used as it doesnot validate namespaces of the xml
          String resultString = AdfShareUtils.runtimeExportWithELsResolvedNoValidate(connectionsDocument);
          if (resultString != null) {
            // An empty result from the resolver is treated as an error, while a null result leaves
            // resultList empty and this method returns null.
            if("".equals(resultString)) {
              throw new RuntimeException("blank result string returned from el resolution utility");
            }
            Document resultDocument = stringToDocument(resultString);
            if (resultDocument == null) {
              // If the resolved text cannot be parsed, nothing is added, so the caller gets null
              // just as it would for a document without expressions.
              return;
            }
            // remove fileCacheChecksum from the document
            RepositoryInternalUtils._setFileCacheChecksum(resultDocument, null);
            resultList.add(documentToString(resultDocument));
            
          }
        }
      }.setReuseExistingContext(false).run(getServletContext(), null, null, null);
      // The Result list will be of size 1 if utility returned a result
      // the Result list will be of size 0 if utility returned null
      if (resultList.size() > 0) {
        // resultList holds at most one entry, because performTask adds no more than one string.
        return new ByteArrayInputStream(resultList.get(0).getBytes(StandardCharsets.UTF_8));
      }

    }
    return null;
  }

  /**
   * Enforces that the fileCacheChecksum stored in the connectionsPath file matches the checksum of
   * the file with the EL Expressions resolved. This method is a no-op if the connectionsPath file does not exist
   * or has no EL Expressions. If EL Expressions do exist in the connectionsPath XML and the checksum differs, then this
   * method will insert or update the fileCacheChecksum, save the file and evict the file access caches of all version labels.
   * @param cr The ContentRepository instance we're checking to validate the connections file EL resolution.
   * @param connectionsPath The path to the connections.xml file, e.g. META-INF/adf/connections.xml
   * @exception Exception for various ADF errors with transforming the contents as necessary for this operation.
   */
  public static final void verifyConnectionsELResolved(ContentRepository cr, String connectionsPath) throws Exception {
    Resource connectionsResource = cr.getResource(connectionsPath);
    if (connectionsResource == null) {
      return;
    }

    String fileCacheChecksum = _getFileCacheChecksum(connectionsResource.getDocument());
    InputStream resolvedELConnectionsInputStream = getResolvedELInputStream(connectionsResource.getDocument());
    // A null stream means the document had no EL expressions or its resolution produced nothing,
    // and in that case the stored file is left untouched.
    if (resolvedELConnectionsInputStream != null) {
      // The resolved stream is null when the connections.xml has no EL Expressions
      String digestString = digestStream(resolvedELConnectionsInputStream);
      // The file is rewritten only when the digest differs, so repeated calls on an unchanged file
      // do not save it again or evict the caches.
      if (!digestString.equals(fileCacheChecksum)) {
        // insert the checksum only if EL resolved connections.xml's checksum does not match 
        // with the checksum in connections.xml file Reference
        _setFileCacheChecksum(connectionsResource.getDocument(), digestString);
        connectionsResource.saveDocument();
        // Ditch the file access caches of all version labels
        FileAccessMonitor fileAccessMonitor = FileAccessMonitor.getInstance(getServletContext());
        // Every version label is evicted because the digests cached for any label may have come
        // from the previous connections file.
        for (VersionLabelInfo versionLabel : cr.getVersionLabels()) {
          fileAccessMonitor.evict(versionLabel.getVersionLabel());
        }
      }
    }
  }
  
  public static VersionCompatibilityPlugin createVersionCompatibilityPlugin(final VersionCompatibilityPlugin defaultPlugin) {
    VersionCompatibilityPlugin versionCompatibilityPlugin = null;
    // Attempt to load and detect version compatibility plugin implementation, override
    // as appropriate
    ServiceLoader<VersionCompatibilityPlugin> serviceLoader = ServiceLoader.load(VersionCompatibilityPlugin.class);
    if (serviceLoader != null) {
      Iterator<VersionCompatibilityPlugin> serviceLoaderIterator = serviceLoader.iterator();
      if (serviceLoaderIterator.hasNext()) {
        versionCompatibilityPlugin = serviceLoaderIterator.next();
        // Having two or more plugins on the class path is an error rather than a silent choice of
        // one of them.
        if (serviceLoaderIterator.hasNext()) {
          throw new RuntimeException("More than one version compatibility plugin detected");
        }
      }
    }

    // Always make sure there's a plugin by filling in the default as needed
    if (versionCompatibilityPlugin == null) {
      // defaultPlugin is returned when no provider is found, so the result is null only if
      // defaultPlugin is null.
      versionCompatibilityPlugin = defaultPlugin;
    }
    
    return versionCompatibilityPlugin;
  }

  /**
   * Gets the fileCacheChecksum from the connections.xml DOM. This is used to check for the EL Expressions resolution in the connections.xml file.
   * @param connectionsDocument having the Reference for fileCacheChecksum
   * @return String having the checksum value or null if the connections.xml has no fileCacheChecksum Reference.
   * @throws Exception
   */
  private static String _getFileCacheChecksum(Document connectionsDocument) throws Exception {
    NodeList nodeList = connectionsDocument.getDocumentElement().getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node fileCacheReference = nodeList.item(i);
      if (fileCacheReference.getNodeType() == Node.ELEMENT_NODE &&
          "fileCacheChecksum".equals(DomUtils.getAttributeNS(fileCacheReference, null, "className"))) {
        // The checksum is stored in the "name" attribute of the Reference element whose className
        // is "fileCacheChecksum".
        return DomUtils.getAttributeNS(fileCacheReference, null, "name");
      }
    }
    return null;
  }

  /**
   * Sets the fileCacheChecksum on the connections.xml DOM. This checksum is used later to check if the EL resolution
   * has already been done. If checksum is null, the fileCacheChecksum Reference is removed.
   * @param connectionsDocument The connections.xml DOM to update
   * @param checksum The checksum to store, or null to remove it
   */
  private static void _setFileCacheChecksum(Document connectionsDocument, String checksum) {
    Element rootElement = connectionsDocument.getDocumentElement();
    NodeList nodeList = rootElement.getChildNodes();

    for (int i = 0; i < nodeList.getLength(); i++) {
      Node fileCacheReference = nodeList.item(i);
      if (fileCacheReference.getNodeType() == Node.ELEMENT_NODE &&
          "fileCacheChecksum".equals(DomUtils.getAttributeNS(fileCacheReference, null, "className"))) {
        if (checksum == null) {
          rootElement.removeChild(fileCacheReference);
        } else {
          DomUtils.setAttribute((Element) fileCacheReference, null, "name", checksum);
        }
        // Only the first matching Reference is updated or removed; the loop stops once it has been
        // handled.
        return;
      }
    }
    // Removing a checksum that is not present is a no-op.
    if (checksum == null) {
      return;
    }
    // No Reference node for the file cache checksum exists yet, so create the
    // element and insert it into the document
    Element fileCacheReference = DomUtils.createElementNode(connectionsDocument, QualifiedName.getQualifiedName(null, "Reference"));
    DomUtils.setAttribute(fileCacheReference, null, "className", "fileCacheChecksum");
    DomUtils.setAttribute(fileCacheReference, null, "name", checksum);
    rootElement.appendChild(fileCacheReference);

    // Add the nested Factory element as well
    Element fileCacheFactory = DomUtils.createElementNode(connectionsDocument, QualifiedName.getQualifiedName(null, "Factory"));
    DomUtils.setAttribute(fileCacheFactory, null, "className", "fileCacheChecksum");
    fileCacheReference.appendChild(fileCacheFactory);
  }

  /**
   * Strips off comments and trims whitespace from lines read from a service loader resource stream.
   * Will return NULL if the line should be ignored.
   * @param line The line to process
   * @return The class, stripped of comments and whitespace
   */
  private static String _parseServiceLine(String line) {
    int hashIndex = line.indexOf('#');
    // Everything from the first '#' onward is a comment, so "a.B # note" yields "a.B".
    if (hashIndex >= 0) {
      line = line.substring(0, hashIndex);
    }

    line = line.trim();
    if (line.length() > 0) {
      return line;
    }

    // Nothing to add if the line was blank
    return null;
  }

  /**
   * Returns a random alpha character.
   * @return A random alpha character.
   */
  private static char _randomChar() {
    // rnd is 0 through 51, so 0 to 25 become uppercase and 26 to 51 become lowercase; rnd 3 gives
    // 'A' + 3 = 'D', and rnd 30 gives 'a' + 30 % 26 = 'e'.
    int rnd = (int)(Math.random() * 52); // 52 letters altogether
    char base = (rnd < 26) ? 'A' : 'a';
    // Only the 26-letter remainder is added to the base, so the result is always one of A to Z or
    // a to z.
    return (char)(base + rnd % 26);
  }  
  
  /**
   * Uploads content from an InputStream to the given path in MDS.
   * If the path already exists, the MDS file is replaced, else a new MDS resource is added.  NOTE that this
   * will flush the MDS session as part of the upload.
   * @param path The path to upload the data to.
   * @param contents The contents.
   * @param mdsSession The MDS session to use.
   * @param mdsLocation Starting MDS directory for all paths in this application.
   * @return The MDS Streamed Object that was created.
   */
  public static StreamedObject writeStreamedObject(String path, InputStream contents, MDSSession mdsSession, String mdsLocation) {
    StreamedObject so = null;
    boolean saved = false;
    // Try to update an existing object first
    try {
      // An existing object is updated first, and a MetadataNotFoundException is the only signal
      // that falls through to creating a new one.
      so = StreamedObject.getStreamedObject(mdsSession, mdsLocation + path);
      so.setContents(contents);
      saved = true;
    } catch (MetadataNotFoundException mnfe) {
      // So ignore this, we'll just write the data to a new file
    } catch (Exception e) {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
    // Create the streamed object if we were not updating
    if (!saved) {
      try {
        // This is reached only when no object existed at mdsLocation + path; the path is appended
        // to mdsLocation with no separator, so mdsLocation must end with one.
        so = StreamedObject.createStreamedObject(mdsSession, mdsLocation + path, contents);
      } catch (Exception e) {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        throw new RuntimeException(e);
      }
    }
    
    try {
      // Make sure the contents were flushed into MDS as needed
      flushMds(mdsSession);
    } catch (Exception e) {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }

    return so;
  }

  /**
   * Returns the InputStream for the given path in MDS.  NULL will be returned if the
   * path does not exist.  NOTE that the caller should close the returned stream
   * when finished with it.
   * @param path The path of the file relative to mdsLocation.
   * @param create If TRUE, a new, empty file will be created if an existing file cannot be resolved at the given MDS location.
   * @param mdsSession The MDS session to use.
   * @param mdsLocation Starting MDS directory for all paths in this application.
   * @return The InputStream for the MDS file denoted at path or NULL.
   */
  public static InputStream readStreamedObject(String path, boolean create, MDSSession mdsSession, String mdsLocation) {
    try {
      StreamedObject so = StreamedObject.getStreamedObject(mdsSession, mdsLocation + path);
      ByteArrayOutputStream bao = null;
      try {
        InputStream fromSo = so.getContents();
        bao = new ByteArrayOutputStream();
        ResourceUtils.copy(fromSo, bao);
      } finally {
        // NOTE - BELOW CALL RESULTS IN OUR SO BEING DE-ALLOCATED - YOU MUST COPY THE CONTENT ONTO A BUFFER
        // FIRST OR THE STREAM WILL NOT REMAIN PRESENT
        StreamedObject.detachStreamedObject(mdsSession, so);
      }
      // The buffered copy is returned because the streamed object has already been detached at
      // this point.
      return new ByteArrayInputStream(bao.toByteArray());
    } catch (MetadataNotFoundException mnfe) {
      // Create the file if we were asked for to do so
      if (!create) {
        return null;
      }

      // Empty contents for the new file
      InputStream emptyStream = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
      try {
        StreamedObject.createStreamedObject(mdsSession, mdsLocation + path, emptyStream);
        // Flush the empty path into MDS
        flushMds(mdsSession);
      } catch (Exception e) {
        _LOGGER.log(Level.SEVERE, e.getMessage(), e);
        throw new RuntimeException(e);
      } finally {
        // Close the empty stream as it is meaningless at this point
        try {
          emptyStream.close();
        } catch (IOException ioe) {
        }
      }
      return emptyStream;
    } catch (Exception e) {
      _LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Retrieves content from an InputStream composed in key=value pairs separated by newlines (only). The keys are
   * treated as String values, while the values are present as parts split on the first equals sign (=).
   * @param is The InputString to retrieve as a Java Map.
   * @return The map containing the key (first) to value (second) pairs in the stream.
   */
  public static Map<String, String> retrieveAsMap(InputStream is) throws IOException {
    Map<String, String> contents = new HashMap<String, String>();

    BufferedReader bis = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

    // First, read in the contents of the stream
    for (String line = bis.readLine(); line != null; line = bis.readLine()) {
      // Match the first seen equals sign as the key/value separator
      int indexOfSep = line.indexOf("=");
      // A line without '=' is kept as a key with a null value, and convertToStream writes it back
      // as the bare key, so the format survives a round trip.
      if (indexOfSep == -1) {
        // A line lacking an equals sign is stored as a key with a NULL value
        contents.put(line, null);
      } else {
        String key = line.substring(0, indexOfSep);
        // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c"; a repeated
        // key keeps its last value.
        String value = line.substring(indexOfSep + 1);
        contents.put(key, value);
      }
    }

    return contents;
  }

  /**
   * Converts the given contents of a Map into key=value pairs separated by newlines
   * @param contents The Map to convert to a stream.
   * @return An InputStream for reading out the contents of the Map.
   */
  public static InputStream convertToStream(Map<String, String> contents) throws IOException {
    StringWriter toConvert = new StringWriter();

    // Combine all the pairs together one by one until we're finished
    for (Map.Entry<String, String> e : contents.entrySet()) {
      toConvert.append(e.getKey());
      // Entries with NULL values came from lines without a separator and are written as the bare key
      String value = e.getValue();
      if (value != null) {
        toConvert.append("=");
        toConvert.append(value);
      }
      // The platform line separator is used here, and readLine in retrieveAsMap accepts both "\n"
      // and "\r\n".
      toConvert.append(_LINE_SEP);
    }

    return new ByteArrayInputStream(toConvert.toString().getBytes(StandardCharsets.UTF_8));
  }
  
  /**
   * @return The version string of the Mobile Repository.
   */
  public static String getMobileRepositoryVersion() {
    return " Mobile Repository Version 2014-10-20-A-JDEVADF_PT.12.1.3MAF_GENERIC_141017.0858.S";
  }

  private static Logger _LOGGER = Logger.getLogger(RepositoryInternalUtils.class.getName());

  private static final String _withoutNamespacePrefix(String name) {
    if (name != null) {
      int colonPos = name.indexOf(":");
      // For example "xsi:type" becomes "type"; a name without a colon is returned unchanged.
      if (colonPos > -1) {
        return name.substring(colonPos + 1);
      }
    }
    return name;
  }

  /**
   * Prevents accidental construction of this class
   */
  private RepositoryInternalUtils() {
  }

  private static final String _XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
  private static final String _XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  // The line separator used when writing key=value streams
  private static String _LINE_SEP = System.getProperty("line.separator");
}
