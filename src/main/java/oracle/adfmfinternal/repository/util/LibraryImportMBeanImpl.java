package oracle.adfmfinternal.repository.util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.ImportOptions;
import oracle.adfmf.repository.VersionLabelInfo;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmf.repository.exception.PublishException;
import oracle.adfmf.repository.exception.UpdateException;
import oracle.adfmf.repository.util.LibraryImportMBean;
import oracle.adfmf.repository.util.LibraryImportUtils;
import oracle.adfmfinternal.repository.ContentRepositoryAccess;

/**
 * Import a zip based library and determine if the library should be merged based on compatibility expression
 */
public class LibraryImportMBeanImpl implements LibraryImportMBean
{

  /**
   * Import the local filename-based jar with default mergeOnImport option of "true" and no compatibility expression
   *
   * @param fileName - path to zip based jar
   */
  public boolean importLibrary(String fileName)
  {
    return importLibrary(fileName, true, null);
  }

  /**
   * Import the local filename-based jar.
   *
   * Return "true" if the library import was successful
   *
   * @param fileName - path to zip based jar
   * @param mergeOnImport - whether to merge on import
   * @param versionCompatibilityExpression - an expression to compare the current application version and the
   * version of the imported jar
   */
  public boolean importLibrary(final String fileName, final boolean mergeOnImport,
                               final String versionCompatibilityExpression)
  {
    // Lists collect the result and errors from the anonymous task because it cannot return values.
    final List<ContentRepository> resultList = new ArrayList<ContentRepository>();
    final List<Exception> exceptionList = new ArrayList<Exception>();

    ADFContextTask task =
      new ADFContextTask()
      {

        protected void performTask(Object context, Object session, Object request, Object response)
          throws IOException
        {
          ImportOptions.Builder importOptionsBuilder = ImportOptions.builder();
          importOptionsBuilder.mergeOnImport(mergeOnImport);
          if ((versionCompatibilityExpression != null) && (!versionCompatibilityExpression.equals("")))
          {
            importOptionsBuilder.versionCompatibilityExpression(versionCompatibilityExpression);
          }

          try (JarFile jarFile = new JarFile(fileName))
          {
            resultList.add(LibraryImportUtils.importLibrary(jarFile, importOptionsBuilder.build()));
          }
          catch (LibraryImportUtils.LibraryImportException lie)
          {
            // These three types are wrapped in IOException and leave the task by that route; any
            // other exception is recorded here directly.
            throw new IOException("Library Import Exception", lie);
          }
          catch (UpdateException ue)
          {
            throw new IOException("Update Exception during importLibrary", ue);
          }
          catch (PublishException pe)
          {
            throw new IOException("Publish Exception during importLibrary", pe);
          }
          catch (Exception ex)
          {
            exceptionList.add(ex);
          }
        }

        @Override
        protected void handleException(Exception ex)
        {
          exceptionList.add(ex);
        }
      };
    // A new ADF context is made for the task instead of reusing the caller's. The weak reference
    // is null once the servlet context is collected.
    task.setReuseExistingContext(false).run(_servletContextRef.get(), null, null, null);
    
    // Any recorded exception wins over a result and is rethrown with the first as cause; false
    // means the task ended with neither.
    if ((resultList.size() > 0) && (exceptionList.size() == 0))
    {
      return true;
    }
    else if (exceptionList.size() > 0)
    {
      throw new RuntimeException("Exception during LibraryImportMBean", exceptionList.get(0));
    }
    else
    {
      return false;
    }

  }

  /**
   * Attempt to activate the version labels that match the CompatibilityExpression
   *
   * Return the application versions of the version labels returned by the activation
   *
   * @param applicationId - id of the application
   * @param versionExpression - expression to apply to version labels. If null or zero-length, then operation applies to
   * all version labels
   */
  public List<String> activateVersions(String applicationId, String versionExpression)
  {
    return _deactivateVersionLabels(applicationId, versionExpression, false);
  }

  /**
   * Attempt to deactivate the version labels that match the CompatibilityExpression
   *
   * Return the application versions of the version labels returned by the deactivation
   *
   * @param applicationId - id of the application
   * @param versionExpression - expression to apply to version labels. If null or zero-length, then operation applies to
   * all version labels
   */
  public List<String> deactivateVersions(String applicationId, String versionExpression)
  {
    return _deactivateVersionLabels(applicationId, versionExpression, true);
  }

  /**
   * Return list of currently deployed version labels for applicationId that match versionExpression
   *
   * @param applicationId - id of the application
   * @param versionExpression - expression to apply to version labels. If null or zero-length, then operation applies to
   * all version labels
   */
  public List<String> getVersions(String applicationId, String versionExpression)
  {
    final List<String> versionLabelStringList = new ArrayList();
    final String fApplicationId = applicationId;
    final String fVersionExpression = versionExpression;

    new ADFContextTask()
    {

      protected void performTask(Object context, Object session, Object request, Object response)
        throws IOException
      {
        ContentRepository cr = _getContentRepository(fApplicationId);
        // An unknown application gives an empty list rather than an error.
        if (cr == null)
          return;

        for (VersionLabelInfo versionLabelInfo : cr.getVersionLabels(fVersionExpression))
        {
          versionLabelStringList.add(versionLabelInfo.getApplicationVersion());
        }
      }
    }.setReuseExistingContext(false).run(_servletContextRef.get(), null, null, null);
    return versionLabelStringList;
  }

  /**
   * It is the user's responsibility to ensure that loading a database-based repository will not overwrite existing
   * startup context parameters, beans, security mappings or other application-specific settings configured in the local 
   * adf-mf-config.xml file.
   */
  public void initializeRepository()
  {
    final ServletContext sc = _servletContextRef.get();

    new ADFContextTask()
    {

      protected void performTask(Object context, Object session, Object request, Object response)
        throws IOException
      {
        // Destroying before recreating forces the repository to reload its configuration from
        // scratch.
        ContentRepositoryAccess.destroy(sc);
        ContentRepositoryAccess.ensureCreated(sc);
      }
    }.setReuseExistingContext(false).run(sc, null, null, null);
  }


  public LibraryImportMBeanImpl(ServletContext servletContext)
  {
    _servletContextRef = new WeakReference<ServletContext>(servletContext);
  }

  /**
   * @param applicationId id of the application
   *
   * @return the ContentRepository for the given appId or null if there is no ContentRepository.
   */
  private ContentRepository _getContentRepository(String applicationId)
  {
    ContentRepository cr = null;

    try
    {
      cr = ContentRepository.get(applicationId);
    }
    catch (ApplicationNotFoundException e)
    {
    }
    return cr;
  }


  /**
   * Shared by activate and deactivate; the flag chooses the operation. The result holds the
   * application versions of the affected labels, and is empty if the application is unknown.
   */
  private List<String> _deactivateVersionLabels(String applicationId, String versionExpression, boolean deactivate)
  {
    final List<String> versionLabelStringList = new ArrayList();
    final String fApplicationId = applicationId;
    final String fVersionExpression = versionExpression;
    final boolean fDeactivate = deactivate;

    new ADFContextTask()
    {

      protected void performTask(Object context, Object session, Object request, Object response)
        throws IOException
      {
        ContentRepository cr = _getContentRepository(fApplicationId);
        if (cr == null)
          return;
        List<VersionLabelInfo> versionLabelInfoList = null;
        if (fDeactivate)
        {
          versionLabelInfoList = cr.deactivateVersionLabels(fVersionExpression);
        }
        else
        {
          versionLabelInfoList = cr.activateVersionLabels(fVersionExpression);

        }
        for (VersionLabelInfo versionLabelInfo : versionLabelInfoList)
        {
          versionLabelStringList.add(versionLabelInfo.getApplicationVersion());
        }
      }
    }.setReuseExistingContext(false).run(_servletContextRef.get(), null, null, null);
    return versionLabelStringList;
  }

  private WeakReference<ServletContext> _servletContextRef;

}
