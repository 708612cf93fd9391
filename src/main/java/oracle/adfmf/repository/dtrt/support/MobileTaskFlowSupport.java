package oracle.adfmf.repository.dtrt.support;

import java.io.IOException;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.TaskFlowDefinitionMobile;
import oracle.adf.controller.metadata.provider.MetadataResourceMobile;
import oracle.adf.controller.metadata.provider.ParsingConfig;
import oracle.adf.controller.metadata.provider.ParsingConfigImpl;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.dtrt.MobileProject;
import oracle.adfmf.repository.dtrt.ResourceSet;
import oracle.adfmf.repository.exception.UpdateException;

/**
 * Provides support for working with ADF-Mobile task flows in a
 * {@link MobileProject}.
 *
 */
public final class MobileTaskFlowSupport {
    
     /**
     * Create a {@code MobileTaskFlowSupport} for the specified
     * {@link MobileProject}.
     * 
     * @param project the target {@code MobileProject}
     * @return a fully initialized {@code MobileTaskFlowSupport} instance.
     */  
    public static final MobileTaskFlowSupport create(final MobileProject project)
    {
        // The constructor is private, so this factory is the only way to obtain an instance; each
        // call builds a new one bound to the given project.
        return new MobileTaskFlowSupport(project);
    }
    

    /**
     * Get the default ADF-Mobile page flow document for the current {@code MobileProject}.
     * The default document name is: {@code /adfc-mobile-config.xml}.  When using this API,
     * any returned {@code MetadataResourceMobile} instance will have been
     * created using mutable metadata resources with the
     * {@link ParsingConfigImpl.Builder#skipIntegrityValidation} property set to {@code true}
     * as well as with the {@link ParsingConfigImpl.Builder#useCustomizations} property
     * set to {@code true}.
     * <p>
     * <b>NOTE:</b> Since returned {@code MetadataResourceMobile} instances are mutable and include
     * customizations and the integrity check has been skipped, they should not be
     * saved to disk.  Doing so may lead to invalid metadata content being
     * saved.
     * 
     * @return a {@code MetadataResourceMobile} associated with an existing ADF-Mobile page flow document,
     *         or {@code null} if the page flow document does not exist.
     */
    public MetadataResourceMobile getPageFlowDocument()
    {
        // Delegates with the fixed default path, so the result is null when the project has no
        // default page flow document.
        return getPageFlowDocument(_ADF_MOBILE_PAGEFLOW);
    }
    
    
    /**
     * Get the specified ADF-Mobile page flow document for the current {@code MobileProject}.
     * When using this API, any returned {@code MetadataResourceMobile} instance will have been
     * created using mutable metadata resources with the
     * {@link ParsingConfigImpl.Builder#skipIntegrityValidation} property set to {@code true}
     * as well as with the {@link ParsingConfigImpl.Builder#useCustomizations} property
     * set to {@code true}.
     * <p>
     * <b>NOTE:</b> Since returned {@code MetadataResourceMobile} instances are mutable and include
     * customizations and the integrity check has been skipped, they should not be
     * saved to disk.  Doing so may lead to invalid metadata content being
     * saved.
     * 
     * @param documentPath the path of the ADF-Mobile page flow document relative to the
     * current {@code MobileProject}. For example, {@code /adfc-mobile-config_staging.xml}
     * @return a {@code MetadataResourceMobile} associated with an existing ADF-Mobile page flow document,
     *         or {@code null} if the page flow document does not exist.
     */
    public MetadataResourceMobile getPageFlowDocument(final String documentPath)
    {
        // The path is passed through unchanged, so unlike getOrCreatePageFlowDocument a missing
        // leading slash is not added here.
        return _getMobileResource(documentPath);
    }
    
    /**
     * Get or create the specified ADF-Mobile page flow document for the current {@code MobileProject}.
     * If the page flow document does not already exist, a new document is
     * created and an {@code adfc-mobile-config} element is added.  A leading
     * {@code /} is prepended to the path if missing.
     * <p>
     * When using this API, any returned {@code MetadataResourceMobile} instance will have been
     * created using mutable metadata resources with the
     * {@link ParsingConfigImpl.Builder#skipIntegrityValidation} property set to
     * {@code true} as well as with the {@link ParsingConfigImpl.Builder#useCustomizations}
     * property set to {@code true}.
     * <p>
     * <b>NOTE:</b>
     * Since returned {@code MetadataResourceMobile} instances are mutable and include
     * customizations and the integrity check has been skipped, they should not be
     * saved to disk.  Doing so may lead to invalid metadata content being
     * saved.
     * 
     * @param documentPath the project relative path of the Mobile pageflow document to create.
     *            For example: {@code /staging-adfc-mobile-config.xml}
     * 
     * @return a {@code MetadataResourceMobile} associated with an existing or newly created
     * ADF-Mobile page flow document.  Once you have acquired a {@link MetadataResourceMobile}
     * instance, you can use {@link #getTaskFlowDefinition} to access TaskFlowDefinitionMobile
     * instances contained within the resource.
     * @throws UpdateException if any errors occur while updating content
     */
    public MetadataResourceMobile getOrCreatePageFlowDocument(
        String documentPath
    ) throws UpdateException {
        // Lookups in the webapp resource set use paths with a leading slash, so "staging.xml"
        // becomes "/staging.xml". A null path throws NullPointerException here.
        if (!documentPath.startsWith("/")) {
            documentPath = "/" + documentPath;
        }

        final ResourceSet webappResources = _project.getWebappResources();
        // getOrCreate returns the existing resource or a new one; only a new resource needs the
        // root element added below.
        final Resource pageFlow = webappResources.getOrCreate(documentPath);
        // If it is a new document, setup the DOM and the document
        if (pageFlow.isNew()) {
            try{
                // Adds the adfc-mobile-config root element to the empty DOM so the parser in
                // _getMobileResource can read it.
                _mdService.addAdfcMobileConfig(pageFlow.getDocument());
            } catch (IOException ioe) {
               // The IOException is wrapped so callers only handle UpdateException.
               throw new UpdateException("Could not create the document",ioe);
            }
            // Only a document that got its root element is written to storage.
            pageFlow.saveDocument();
        } // New document

        // Reuses the Resource just obtained instead of looking up the path again.
        return _getMobileResource(pageFlow);
    }

    /**
     * Get the TaskFlowDefinitionMobile instance for the specified {@link TaskFlowId}, otherwise
     * return {@code null}.  The input {@link TaskFlowId} should have a fully-qualified
     * document name with the path relative to the {@code MobileProject}.  The returned
     * TaskFlowDefinitionMobile instance will be mutable.
     * 
     * @param id the TaskFlowId for which the TaskFlowDefinition instance should be returned.
     * @return the fully initialized TaskFlowDefinition instance, or {@code null} if it does not exist.
     */
    public TaskFlowDefinitionMobile getTaskFlowDefinition(final TaskFlowId id) {
        // The document name is expected to be project relative, for example
        // "/adfc-mobile-config.xml", because it is looked up in the webapp resource set.
        final String documentName = id.getDocumentName();
        final MetadataResourceMobile taskflowResource = _getMobileResource(documentName);
        
        if (taskflowResource == null) {
            return null;
        }
        
        // May still return null when the document exists but holds no task flow with this local
        // id.
        return taskflowResource.getMutableMobileTaskFlowDefinition(id.getLocalTaskFlowId());
    }
    
    /**
     * Create a mutable {@link MetadataResourceMobile} instance, with customization support enabled, for the 
     * specified pageflow resource.
     * 
     * @param documentName the full name of the pageflow document.
     * @return a mutable {@link MetadataResourceMobile} with customization support enabled,
     * or {@code null} if the associated document does not already exist.
     */
    private MetadataResourceMobile _getMobileResource(final String documentName) {
        // Uses the project's webapp resources; nothing is created here, so a missing document
        // yields null.
        final ResourceSet webappResources = _project.getWebappResources();
        final Resource taskflowDoc = webappResources.get(documentName);
        if (taskflowDoc == null) {
            return null;
        }
        
        return _getMobileResource(taskflowDoc);
    }
    
    /**
     * Create a mutable {@link MetadataResourceMobile} instance, with customization support enabled, for the 
     * specified pageflow resource.
     * 
     * @param taskflowDoc the resource of the pageflow document.
     * @return a mutable {@link MetadataResourceMobile} with customization support enabled
     */
    private MetadataResourceMobile _getMobileResource(final Resource taskflowDoc) {
        // The parser is given the resource's real path rather than its project-relative name.
        final String taskflowRealPath = taskflowDoc.getRealPath();
        
        // pickUpNewResources lets a document saved just before, as in getOrCreatePageFlowDocument,
        // be parsed. Skipping integrity validation and applying customizations is why callers are
        // told not to save the result.
        final ParsingConfig pc = new ParsingConfigImpl.Builder().resourceName(taskflowRealPath).pickUpNewResources(true).
                                     skipIntegrityValidation(true).useCustomizations(true).mutable(true).mobile(true).build();
        return _mdService.getMobileMutableMetadataResource(pc);
    }
    
    private MobileTaskFlowSupport(final MobileProject project) {
        _project = project;
        // Requires the project to have an application with a content repository; the field is not
        // read anywhere in this class.
        _repos = _project.getApplication().getContentRepository();
        // The metadata service is the shared instance, not one owned by this object.
        _mdService = MetadataService.getInstance();
    }

    private final MobileProject _project;
    private final ContentRepository _repos;
    private final MetadataService _mdService;
    
    private static final String _ADF_MOBILE_PAGEFLOW = "/adfc-mobile-config.xml";
}
