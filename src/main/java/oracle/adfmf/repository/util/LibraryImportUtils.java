package oracle.adfmf.repository.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.PublishOptions;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmfinternal.repository.util.RepositoryInternalUtils;

import org.apache.myfaces.trinidad.model.UploadedFile;
import org.w3c.dom.Document;

/**
 * Utilities that facilitate importing ADF MAF application modules into the repository.
 * Importing a ADF MAF application module will create a ContentRepository instance
 * representing the application, or merge into an existing one when merging is enabled.
 *
 * @see ContentRepository
 * @see ImportOptions
 */
public final class LibraryImportUtils {

    /**
     * Imports a MAF library where the library is accessed as a JAR file. This method
     * will validate the archive has a <code>adf/META-INF/maf-application.xml</code> document.
     * Once validated, the source file contents are streamed directly through to emulate
     * <code>ContentRepository.importResources(ImportOptions)</code> functionality.
     *
     * @param libraryJarFile            MAF Library file In JAR format
     * @param initialImportOptions      Options that will be applied during import process.
     *
     * @return ContentReopsitory representing imported library.
     *
     * @throws IllegalArgumentException Exception for illegal arguments
     * @throws LibraryImportException   Error importing a library.
     * @throws UpdateException          Error applying updates.
     * @throws PublishException         Error generating and publishing a OSGI bundle.
     */
    public static final ContentRepository importLibrary(
            final JarFile             libraryJarFile,
            final ImportOptions       initialImportOptions) throws LibraryImportException, UpdateException, PublishException
    {
        // Rejected before any entry lookup, which would otherwise dereference the null jar.
        if (libraryJarFile == null)
        {
            throw new IllegalArgumentException("The provided jar file must not be null."); //$NON-NLS-1$
        }
        if (initialImportOptions == null)
        {
            throw new IllegalArgumentException("The import options must not be null."); //$NON-NLS-1$
        }

        /****************** Get the metadata for the import operation. ******************/
        JarEntry applicationEntry = libraryJarFile.getJarEntry(
            "adf/META-INF/maf-application.xml"); //$NON-NLS-1$
        // Only this exact path is looked up, so a descriptor stored anywhere else in the archive
        // is treated as missing.
        if (applicationEntry == null)
        {
            throw new LibraryImportException("The maf-application.xml could not be located in the archive."); //$NON-NLS-1$
        }

        // Only the merge flag and the version compatibility expression are carried over from the
        // caller's options; the source and publish options are rebuilt below.
        ImportOptions.Builder ioBuilder = ImportOptions.builder()
            .mergeOnImport            (initialImportOptions.isMergeOnImport             ())
            .versionCompatibilityExpression(initialImportOptions.getVersionCompatibilityExpression());
        String applicationId      = null;
        String applicationVersion = null;
        try
        {
            // The factory is created per call and the feature settings below apply only to parsers
            // made from this instance.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The archive may come from an upload; do not resolve external entities or DTDs.
            setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            // Parameter entities are switched off alongside general entities, so neither kind of
            // external entity is resolved.
            setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            // This is a parser-specific feature; setFeatureIfSupported leaves the parser's default
            // in place when it is unknown.
            setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.parse(libraryJarFile.getInputStream(applicationEntry));
            // getAttributeNS returns an empty string, not null, when the attribute is absent, so
            // the emptiness check after the try block does the validation.
            applicationId = d.getDocumentElement().getAttributeNS(
                null, "id"); //$NON-NLS-1$
            applicationVersion = d.getDocumentElement().getAttributeNS(
                null, "version"); //$NON-NLS-1$
            // A blank or whitespace-only version is normalised to null so that later code sees one
            // form for "no version".
            if ("".equals(applicationVersion.trim()))
            { applicationVersion = null; }
        }
        catch (Exception e)
        {
            // Any parse, I/O or configuration failure is wrapped, so callers only ever see
            // LibraryImportException from this step.
            throw new LibraryImportException(
                "Could not read maf-application.xml file,", e); //$NON-NLS-1$
        }
        // An empty id is rejected here because it cannot name a repository in the lookup below.
        if ((applicationId == null || "".equals(applicationId)))//$NON-NLS-1$
        {
            throw new LibraryImportException(
                "Could not located the application ID from the archive."); //$NON-NLS-1$
        }

        // There is a PublishOptions reference in the ImportOptions. Only the description
        // supplied by the caller is carried over.
        PublishOptions           userPublishOptions     = initialImportOptions.getPublishOptions();
        // Reads the description from the caller's publish options; if getPublishOptions returns
        // null this line throws a NullPointerException.
        PublishOptions.Builder   poBuilder                   = PublishOptions.builder()
            // Take the description from the caller's publish options.
            .description    (userPublishOptions.getDescription());

        // The rebuilt publish options replace the caller's entirely, so any publish setting other
        // than the description is dropped.
        ioBuilder.publishOptions(poBuilder.build());    // Set the publish options on import options.

        /****************** Consume the source stream now that the data was extracted. ***/
        ZipInputStream in = null;
        // The archive is opened a second time by its path so that the whole file can be streamed
        // as the import source; the JarFile is used only for reading the descriptor.
        try
        {
            in = new ZipInputStream(
                new FileInputStream(libraryJarFile.getName()));
        }
        catch (FileNotFoundException ioe)
        {
            // Reached when the path given by the JarFile cannot be opened, for example when the
            // file has been deleted since the jar was opened.
            throw new LibraryImportException("Error reading source library file.", ioe); //$NON-NLS-1$
        }
        // This stream is handed to the import options; the import closes it.
        ioBuilder.source(in);

        ImportOptions            newImportOptions       = ioBuilder.build();

        /****************** Apply the importOptions and go. *****************************/
        ContentRepository cr = null;
        // ContentRepository.get signals absence with ApplicationNotFoundException, so the catch
        // block below is the path for creating a new repository.
        try
        {
            cr = ContentRepository.get(applicationId);

            // If the content repo already exists, the user must have set the merge option.
            if (!newImportOptions.isMergeOnImport())
            {
                // An existing repository is never overwritten silently; without the merge flag the
                // import stops here, and the source stream that nothing will read is closed.
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                }
                throw new LibraryImportException("Application already exists: " + applicationId); //$NON-NLS-1$
            }

            cr.importResources(newImportOptions);
        }
        catch (ApplicationNotFoundException anfe)
        {
            // Creation uses the same options, so a new repository also receives the streamed
            // source.
            cr = ContentRepository.create(applicationId, newImportOptions);
        }
        return cr;
    }

    /**
     * Imports a MAF library where the library is accessed as an uploaded file by the user. This method
     * will validate the archive has a <code>adf/META-INF/maf-application.xml</code> document.
     * Once validated, the source file contents are streamed directly through to emulate
     * <code>ContentRepository.importResources(ImportOptions)</code> functionality.
     * <p>
     * The uploaded file is disposed once the import has finished.
     *
     * @param libraryUploadedFile        MAF Library file In JAR or MAA format
     * @param initialImportOptions       ImportOptions options that will be applied during process.
     *
     * @return ContentReopsitory representing newly created library.
     *
     * @throws IllegalArgumentException Exception for illegal arguments
     * @throws LibraryImportException   Error creating a library.
     * @throws UpdateException          Error applying updates.
     * @throws PublishException         Error generating and publishing a OSGI bundle.
     */
    public static final ContentRepository importLibrary(
            final UploadedFile        libraryUploadedFile,
            final ImportOptions       initialImportOptions) throws LibraryImportException, UpdateException, PublishException
    {
        // Both arguments are checked before the upload is inspected, so a null argument never
        // reaches the finally block that disposes the upload.
        if (libraryUploadedFile == null)
        {
            throw new IllegalArgumentException("The uploaded file must not be null."); //$NON-NLS-1$
        }
        if (initialImportOptions == null)
        {
            throw new IllegalArgumentException("The import options must not be null."); //$NON-NLS-1$
        }        

        File tmpFile = null;
        try
        {
        // The library file within the MAA archive is not expanded. Validate this is the
        // expected content.
        String contentType = libraryUploadedFile.getContentType();
        // For a generic binary content type, the file extension is the only evidence left that the
        // upload is a MAA archive.
        if ("application/octet-stream".equals(contentType))//$NON-NLS-1$
        {
            String filename = libraryUploadedFile.getFilename();
            String ext = RepositoryInternalUtils.getExtension(filename);
            // Compared with the leading dot, so getExtension is expected to return the extension
            // including it; a name with no extension gives null and is rejected.
            if (ext == null || !ext.equalsIgnoreCase(".maa")) //$NON-NLS-1$
            {
                throw new LibraryImportException("Uploaded file is not a MAA file."); //$NON-NLS-1$
            }
        }
        else if (!"application/java-archive".equals(libraryUploadedFile.getContentType())) //$NON-NLS-1$
        {
            // Only a JAR content type or a ".maa" binary upload passes; every other content type
            // is rejected.
            throw new LibraryImportException("Uploaded file is not a MAA or JAR file."); //$NON-NLS-1$
        }

        // Bridge the content and write to temporary file. JarFile is backed by a File, not a
        // stream.
        ServletContext sc = RepositoryInternalUtils.getServletContext();
        // The servlet context supplies the temp directory; without one there is nowhere to write
        // the bridge file.
        if (sc == null)
        { throw new LibraryImportException("Must be called on a JSF request thread."); } //$NON-NLS-1$
        // A random name of 10 characters keeps concurrent uploads from writing to the same temp
        // file.
        String tmpFileName = RepositoryInternalUtils.createRandomString(10) + ".jar"; //$NON-NLS-1$
        tmpFile = new File(RepositoryInternalUtils.getTempDirectory(sc), tmpFileName);

            // Bridge the uploaded file to temporary file.
            JarFile jarFile = null;
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // other order the first handler would also absorb it.
            try
            {
                FileOutputStream fos = new FileOutputStream(tmpFile);
                // The copy must finish before the JarFile is opened, because JarFile reads the
                // archive from the completed file on disk.
                ResourceUtils.copy(libraryUploadedFile.getInputStream(), fos);

                jarFile = new JarFile(tmpFile);
            }
            catch (FileNotFoundException fnfe)
            {
                throw new LibraryImportException("Error creating temporary file.", fnfe); //$NON-NLS-1$
            }
            catch (IOException ioe)
            {
                throw new LibraryImportException("Error reading uploaded contents.", ioe); //$NON-NLS-1$
            }
            // The JarFile is closed once the import is done, before the finally block deletes the
            // file that backs it.
            try (JarFile importedJarFile = jarFile)
            {
                return importLibrary(importedJarFile, initialImportOptions);
            }
            catch (IOException ioe)
            {
                throw new LibraryImportException("Error reading uploaded contents.", ioe); //$NON-NLS-1$
            }
        }
        finally
        {
            // Get rid of the uploaded file.
            libraryUploadedFile.dispose();
            // Clean up the temporary file we created.
            ResourceUtils.deleteRecursively(tmpFile);
        }
    }

    /**
     * Private constructor.
     */
    private LibraryImportUtils(){}

    /**
     * Sets a parser feature, keeping the parser's default when it does not support it.
     */
    private static void setFeatureIfSupported(final DocumentBuilderFactory dbf, final String feature, final boolean value)
    {
        // A feature the parser rejects is silently skipped rather than failing the whole import.
        try
        {
            dbf.setFeature(feature, value);
        }
        catch (ParserConfigurationException pce)
        {
            // Feature not supported by this parser.
        }
    }


/* -----------------------------------------------------------------------------
 * INNER CLASSES
 * ----------------------------------------------------------------------------- */

    /**
     * Exceptions importing a library
     */
    public static final class LibraryImportException extends java.lang.Exception
    {
        /**
         * Keeps the underlying parse or I/O failure as the cause.
         */
        public LibraryImportException(final String message, final Throwable t)
        {
            super(message, t);
        }

        public LibraryImportException(final String message)
        {
            super(message);
        }

        /**
         * Fixed so that serialised instances stay compatible across builds of this class.
         */
        private static final long serialVersionUID = -7732525714527188180L;
    }
}
