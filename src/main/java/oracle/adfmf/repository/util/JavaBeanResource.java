package oracle.adfmf.repository.util;

import oracle.adfmf.repository.ContentRepository;
import oracle.adfmfinternal.repository.util.AbstractXmlResource;
import oracle.bali.xml.grammar.QualifiedName;

/**
 * Manages Java Bean resource information
 */
public class JavaBeanResource extends AbstractXmlResource {

  /**
   * Namespace of the JavaBean root element of a bean definition file.
   */
  public static final String JAVABEAN_NAMESPACE = "http://xmlns.oracle.com/maf/beanmodel";

  /**
   * Create a Java Bean resource for REST data controls.
   *
   * @param cr content repository
   * @param javaBeanResourcePath source definitions file inside the
   *                                content repository where the Java bean
   *                                resources are saved
   * @return JavaBeanResource created with namespace and created document.
   * @throws Exception
   */
  public static JavaBeanResource create(final ContentRepository cr, final String javaBeanResourcePath)
    throws Exception {
    // Each call makes a new resource for one path. JbdImportUtil uses one per imported file.
    return new JavaBeanResource(cr, javaBeanResourcePath);
  }

  private JavaBeanResource(final ContentRepository contentRepository, final String javaBeanResourcePath)
    throws Exception {
    super(contentRepository,
          JAVABEAN_ROOT_ELEM_NAME,
          JAVABEAN_NAMESPACE,
          javaBeanResourcePath);
  }

  /**
   * JavaBean root element
   */
  public static final QualifiedName JAVABEAN_ROOT_ELEM_NAME =
    QualifiedName.getQualifiedName(JAVABEAN_NAMESPACE,
                                   "JavaBean");
}
