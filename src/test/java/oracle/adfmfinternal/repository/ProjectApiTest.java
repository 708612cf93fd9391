/*
 * Checks the Java project API that an imported application exposes: projects, the resource sets
 * inside each project, task flow documents, design-time adapter contexts, and a transaction
 * manager that saves edits. Setup imports demo 1.0 with extra files in a ViewController and a
 * Model project, so every test starts with those two projects. Each test works inside _app.inApp,
 * and where a second inApp call follows, it reads back what the first one saved.
 */
package oracle.adfmfinternal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.faces.context.FacesContext;
import javax.naming.Context;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.model.adapter.DTContext;
import oracle.adfdt.model.binding.BindingCreationCancelledException;
import oracle.adfmf.repository.ContentRepository;
import oracle.adfmf.repository.Resource;
import oracle.adfmf.repository.dtrt.MobileApplication;
import oracle.adfmf.repository.dtrt.MobileProject;
import oracle.adfmf.repository.dtrt.ResourceSet;
import oracle.adfmf.repository.dtrt.support.MobileTaskFlowSupport;
import oracle.adfmf.repository.exception.ApplicationNotFoundException;
import oracle.adfmfinternal.repository.dtrt.MobileRepositoryOverrideAdapterContext;
import oracle.adfmfinternal.repository.dtrt.MobileRepositoryThreadSafeAdapterContext;
import oracle.adfmfinternal.repository.dtrt.MobileRepositoryTransactionManager;

import org.apache.myfaces.context.servlet.FacesContextImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Java API over an imported application's project tree.
 */
public class ProjectApiTest
{
  @Before
  public void start()
    throws Exception
  {
    // A new store directory per test keeps imports and edits from earlier tests out.
    _app = WebAppServer.start(WebAppServer.newStoreDir(), Collections.<String, String>emptyMap());
    _app.get("/rest/catalogs?applicationId=demo");
    // Files placed under Projects/<name>/ define the projects; their src, adfmsrc and public_html
    // folders back the source, model and webapp resource sets checked below.
    Map<String, byte[]> entries = Archives.application("demo", "1.0");
    entries.put("Projects/ViewController/src/a.xml", Archives.xml("<a/>"));
    entries.put("Projects/ViewController/adfmsrc/model.xml", Archives.xml("<model/>"));
    entries.put("Projects/ViewController/public_html/adfc-mobile-config.xml",
                Archives.xml("<adfc-mobile-config xmlns=\"http://xmlns.oracle.com/adf/controller\">" +
                             "<task-flow-definition id=\"flow1\"/></adfc-mobile-config>"));
    entries.put("Projects/Model/src/Service.wsdl", Archives.xml("<definitions name=\"Service\"/>"));
    WebAppServer.jmx("importLibrary", Archives.file(entries).getPath());
  }

  @After
  public void stop()
    throws Exception
  {
    _app.close();
  }

  @Test
  public void mobileApplication()
    throws Exception
  {
    _app.inApp(() -> {
        MobileApplication application = MobileApplication.create("demo");
        // Names are compared sorted through names(), so the order getProjects returns does not
        // matter.
        assertEquals(List.of("Model", "ViewController"), names(application.getProjects()));
        assertEquals("ViewController", application.getProject("ViewController").getName());
        // Creating the application from its id or from its ContentRepository yields the same
        // projects.
        assertEquals(names(application.getProjects()),
                     names(MobileApplication.create(ContentRepository.get("demo")).getProjects()));
        try
        {
          // A null project name is rejected with IllegalArgumentException.
          application.getProject(null);
          fail("null was accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
          MobileApplication.create("nope");
          fail("an unknown application was found");
        }
        catch (ApplicationNotFoundException expected)
        {
        }

        // A resource saved under a new project folder is not seen until refresh rescans the
        // projects: the count stays 2 before the refresh.
        Resource added = application.getContentRepository().getOrCreateResource("/Projects/Added/public_html/x.xml");
        added.getDocument().appendChild(added.getDocument().createElement("x"));
        added.saveDocument();
        assertEquals(2, application.getProjects().size());
        application.refresh();
        assertEquals(List.of("Added", "Model", "ViewController"), names(application.getProjects()));
        return null;
      });
  }

  @Test
  public void resourceSets()
    throws Exception
  {
    _app.inApp(() -> {
        MobileProject project = MobileApplication.create("demo").getProject("ViewController");
        // Lookups in a resource set accept a path with or without its leading slash.
        assertEquals("/Projects/ViewController/src/a.xml", project.getSourceResources().get("a.xml").getPath());
        assertEquals("/Projects/ViewController/src/a.xml", project.getSourceResources().get("/a.xml").getPath());
        assertNotNull(project.getModelResources().get("model.xml"));
        assertNull(project.getWebappResources().get("missing.xml"));

        ResourceSet webapp = project.getWebappResources();
        // getOrCreate returns an unsaved resource marked new; after saveDocument, a fresh lookup
        // reports it as existing.
        Resource created = webapp.getOrCreate("created.xml");
        assertTrue(created.isNew());
        created.getDocument().appendChild(created.getDocument().createElement("created"));
        created.saveDocument();
        assertFalse(webapp.get("created.xml").isNew());
        // Relative paths begin with a slash, and a resource outside the set gives null.
        assertEquals("/created.xml", webapp.getRelativePath(created));
        assertNull(webapp.getRelativePath(project.getSourceResources().get("a.xml")));
        // The listing holds the base application's two webapp files, the page flow file from setup
        // and the file created here.
        assertEquals(new TreeSet<>(List.of("/index.amx", "/logo.png", "/adfc-mobile-config.xml", "/created.xml")),
                     new TreeSet<>(webapp.getResourceListing()));
        return null;
      });
  }

  @Test
  public void taskFlows()
    throws Exception
  {
    _app.inApp(() -> {
        MobileProject project = MobileApplication.create("demo").getProject("ViewController");
        MobileTaskFlowSupport support = MobileTaskFlowSupport.create(project);
        // flow1 is defined only in the adfc-mobile-config.xml imported in setup.
        assertNotNull(support.getPageFlowDocument().getMutableMobileTaskFlowDefinition("flow1"));

        // A missing page flow document is created with an adfc-mobile-config root in the
        // controller namespace. Asking again with a leading slash returns the existing document,
        // which still has a single root.
        assertNotNull(support.getOrCreatePageFlowDocument("staging.xml"));
        Element root = project.getWebappResources().get("staging.xml").getDocument().getDocumentElement();
        assertEquals("adfc-mobile-config", root.getLocalName());
        assertEquals("http://xmlns.oracle.com/adf/controller", root.getNamespaceURI());
        assertNotNull(support.getOrCreatePageFlowDocument("/staging.xml"));
        assertEquals(1, project.getWebappResources().get("staging.xml").getDocument().getChildNodes().getLength());

        // A TaskFlowId names the document path and the flow id; an unknown id or an unknown
        // document yields null.
        assertNotNull(support.getTaskFlowDefinition(new TaskFlowId("/adfc-mobile-config.xml", "flow1")));
        assertNull(support.getTaskFlowDefinition(new TaskFlowId("/adfc-mobile-config.xml", "nope")));
        assertNull(support.getTaskFlowDefinition(new TaskFlowId("/nope.xml", "flow1")));
        return null;
      });
  }

  @Test
  public void adapterContexts()
    throws Exception
  {
    _app.inApp(() -> {
        // The adapter calls run with a FacesContext current on this thread, released in finally.
        FacesContext faces = new FacesContextImpl(_app.getServletContext(), null, null);
        try
        {
          DTContext previous = DTContext.getInstance();
          MobileRepositoryOverrideAdapterContext override =
            new MobileRepositoryOverrideAdapterContext("/adf/META-INF/connections.xml", ContentRepository.get("demo"));
          // The override context resolves Service.wsdl from the Model project to a file URL on
          // disk holding the imported contents. Names it does not hold, such as
          // META-INF/adf-config.xml, resolve as they do in the previous DTContext.
          URL wsdl = override.getURL("Service.wsdl");
          assertEquals("file", wsdl.getProtocol());
          assertTrue(new String(Files.readAllBytes(Paths.get(wsdl.toURI())), StandardCharsets.UTF_8)
                     .contains("<definitions name=\"Service\"/>"));
          assertEquals(previous.getURL("META-INF/adf-config.xml"), override.getURL("META-INF/adf-config.xml"));

          // ensureInstalled makes the thread-safe context the DTContext instance and returns the
          // same object on repeat calls.
          MobileRepositoryThreadSafeAdapterContext installed = MobileRepositoryThreadSafeAdapterContext.ensureInstalled();
          assertSame(installed, DTContext.getInstance());
          assertSame(installed, MobileRepositoryThreadSafeAdapterContext.ensureInstalled());
          // While a current context is set, lookups and the connection context go to it; once
          // cleared, the Service.wsdl lookup yields null.
          installed.setCurrentContext(override);
          assertEquals("file", installed.getURL("Service.wsdl").getProtocol());
          assertSame(override.getConnectionContext(), installed.getConnectionContext());
          installed.clearCurrentContext();
          assertNull(installed.getURL("Service.wsdl"));
          return null;
        }
        finally
        {
          faces.release();
        }
      });
  }

  @Test
  public void transactionManager()
    throws Exception
  {
    _app.inApp(() -> {
        ContentRepository cr = ContentRepository.get("demo");
        Resource a = cr.getResource("/Projects/ViewController/src/a.xml");
        // Each task runs and the resource is saved, which the next inApp call verifies;
        // fetchUnderTransaction also returns the lambda's value.
        MobileRepositoryTransactionManager manager = new MobileRepositoryTransactionManager(a);
        Element root = a.getDocument().getDocumentElement();
        manager.runTaskUnderTransaction("one", () -> root.setAttribute("one", "1"));
        assertEquals("x", manager.fetchUnderTransaction("two", () -> {
            root.setAttribute("two", "2");
            return "x";
          }));
        manager.runTaskUnderTransactionForCondition("three", () -> true, () -> root.setAttribute("three", "3"));
        // With a false condition the task is skipped, so attribute four is never written.
        manager.runTaskUnderTransactionForCondition("four", () -> false, () -> root.setAttribute("four", "4"));
        return null;
      });
    // A new context reads what the manager saved.
    _app.inApp(() -> {
        Element root = ContentRepository.get("demo").getResource("/Projects/ViewController/src/a.xml").getDocument()
                                         .getDocumentElement();
        assertEquals("1", root.getAttribute("one"));
        assertEquals("2", root.getAttribute("two"));
        assertEquals("3", root.getAttribute("three"));
        assertFalse(root.hasAttribute("four"));

        ContentRepository cr = ContentRepository.get("demo");
        try
        {
          // A manager takes an XML resource; a binary one such as logo.png is refused with
          // IllegalArgumentException.
          new MobileRepositoryTransactionManager(cr.getResource("/Projects/ViewController/public_html/logo.png"));
          fail("a binary resource was accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }

        // A new resource saved once cannot be created a second time.
        Resource fresh = cr.getOrCreateResource("/Projects/ViewController/src/fresh.xml");
        fresh.getDocument().appendChild(fresh.getDocument().createElement("fresh"));
        fresh.saveDocument();
        try
        {
          new MobileRepositoryTransactionManager(fresh).runTaskUnderTransaction("again", () -> { });
          fail("the failing save was not reported");
        }
        catch (BindingCreationCancelledException expected)
        {
        }
        return null;
      });
  }

  /**
   * Collects project names and sorts them, so comparisons do not depend on the order getProjects
   * returns.
   */
  private static List<String> names(java.util.Collection<MobileProject> projects)
  {
    List<String> names = new ArrayList<String>();
    for (MobileProject p : projects)
      names.add(p.getName());
    Collections.sort(names);
    return names;
  }

  private WebAppServer _app;
}
