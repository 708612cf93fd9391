package oracle.adfmf.repository.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the specified {@link ContentRepositoryProvider} handles 
 * a particular type of content repository. For example:
 * <code>
 * <pre>
 *     &#64;ContentRepositoryType("sqlite")
 *     public class SQLiteRepositoryProviderImpl extends ContentRepositoryProvider
 *     {...
 * </pre>
 * </code>
 * 
 * @see oracle.adfmf.repository.plugin.ContentRepositoryProvider
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentRepositoryType {
    /** The value associated with the annotation which indicates the type of
     * implementation for the target {@link ContentRepositoryProvider} 
     * class to which this annotation was applied.
     * 
     * @return {@link String} representing the target content repository type
     */
    String value();
}
