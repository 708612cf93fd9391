/*
 * Starts the web app on a fresh store folder and checks what a first request sets up, looking from
 * both sides: over HTTP through `WebAppServer.get` and inside the app through
 * `WebAppServer.inApp`. The first test runs with no init parameters and expects a repository
 * provider to exist after the first request. The second sets the repository-type init parameter to
 * an unknown value and expects no provider, while the repository still answers.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.ObjectName;

import oracle.adfmf.repository.ContentRepository;

import org.junit.Test;

/**
 * The start of the web app: the first request creates the provider named by the configuration.
 */
public class StartTest
{
  /**
   * The MBean is checked before any HTTP request is sent, so the test expects it to be registered
   * when the server starts, not on the first request.
   */
  @Test
  public void firstRequestCreatesTheProviderFromAdfConfig()
    throws Exception
  {
    try (WebAppServer app = WebAppServer.start(WebAppServer.newStoreDir(), Collections.<String, String>emptyMap()))
    {
      assertTrue(ManagementFactory.getPlatformMBeanServer()
                 .isRegistered(new ObjectName("oracle.maf.mbean:name=LibraryImportMBean,type=LibraryImportMBean")));

      // This is the first request, and the provider is only checked after it, since the provider
      // is expected to come into being on this request.
      assertStatus(app.get("/rest/catalogs?applicationId=demo"), 404, "Application demo is not in the repository.");
      assertNotNull(app.inApp(ContentRepositoryAccess::getContentRepositoryProvider));

      // A missing applicationId gives 400 under both /rest and /files, and an unknown action after
      // /rest is named in the message.
      assertStatus(app.get("/rest/catalogs"), 400, "Application ID not present.");
      assertStatus(app.get("/rest/nothing"), 400, "Action nothing not recognized");
      assertStatus(app.get("/files"), 400, "Application ID not present.");
    }
  }

  @Test
  public void initParameterWinsOverAdfConfigAndAnUnknownTypeLeavesNoProvider()
    throws Exception
  {
    // The map entries become context init parameters of the web app in `WebAppServer.start`.
    try (WebAppServer app = WebAppServer.start(WebAppServer.newStoreDir(),
                                               Collections.singletonMap(RepositoryConstants.PARAM_KEY_REPOSITORY_TYPE,
                                                                        "unknown")))
    {
      assertStatus(app.get("/rest/catalogs?applicationId=demo"), 404, "Application demo is not in the repository.");
      // With no provider, getApplications is still expected to return an empty collection rather
      // than throw.
      assertNull(app.inApp(ContentRepositoryAccess::getContentRepositoryProvider));
      assertTrue(app.inApp(ContentRepository::getApplications).isEmpty());
    }
  }

  /**
   * The whole response (status and body) is the failure message, and the expected message only has
   * to occur somewhere in the body.
   */
  static void assertStatus(WebAppServer.Response answer, int status, String message)
  {
    assertEquals(answer.toString(), status, answer.status);
    assertTrue(answer.toString(), answer.text().contains(message));
  }
}
