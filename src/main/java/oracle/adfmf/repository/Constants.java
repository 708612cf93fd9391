package oracle.adfmf.repository;

/**
 * Holder for shared string constants only. The class is final and its constructor is private, so
 * it is never subclassed or instantiated.
 */
final public class Constants {
  
  /**
   * The xml namespace for xml content resources
   */
  final public static String XML_NAMESPACE = "http://xmlns.oracle.com/adfmf/repository";

  /**
   * String constant identifying the repository type
   */
  final public static String REPOSITORY_TYPE_MDS = "mds";
  
  /**
   * Private so that no instance can be created from outside this class.
   */
  private Constants() {
    // prevent instantiation
  } // constructor
}
