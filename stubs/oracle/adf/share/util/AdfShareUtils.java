// Stand-in for the framework's document export with expressions resolved, handing on to the served EL engine.
package oracle.adf.share.util;

import java.beans.FeatureDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.PropertyNotWritableException;
import javax.el.StandardELContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.share.ADFContext;

import org.w3c.dom.Document;

public final class AdfShareUtils
{
  /**
   * The document's text with every expression ("${...}" or "#{...}") replaced by its value. A
   * top-level name resolves in the current application scope, then in the system properties; one
   * that neither holds is null, and so empty in the text.
   */
  public static String runtimeExportWithELsResolvedNoValidate(Document document)
    throws IOException
  {
    StringWriter text = new StringWriter();
    try
    {
      javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(document), new StreamResult(text));
    }
    catch (Exception e)
    {
      throw new IOException("Could not write the document", e);
    }

    // The served engine's factory, made directly: a lookup through the thread's class loader
    // misses it on threads that do not belong to the web app (a JMX call, for instance).
    ExpressionFactory factory = new org.apache.el.ExpressionFactoryImpl();
    StandardELContext context = new StandardELContext(factory);
    context.addELResolver(new ScopeResolver());

    StringBuffer resolved = new StringBuffer();
    Matcher m = _EXPRESSION.matcher(text.toString());
    while (m.find())
    {
      String value = (String) factory.createValueExpression(context, "${" + m.group(1) + "}", String.class).getValue(context);
      String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      m.appendReplacement(resolved, Matcher.quoteReplacement(escaped));
    }
    m.appendTail(resolved);
    return resolved.toString();
  }

  private static final class ScopeResolver
    extends ELResolver
  {
    @Override
    public Object getValue(ELContext context, Object base, Object property)
    {
      if (base != null || property == null)
        return null;

      context.setPropertyResolved(true);
      String name = property.toString();
      Map<String, Object> scope = ADFContext.getCurrent().getApplicationScope();
      return scope.containsKey(name) ? scope.get(name) : System.getProperty(name);
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property)
    {
      return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value)
    {
      throw new PropertyNotWritableException(String.valueOf(property));
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property)
    {
      return true;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base)
    {
      return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base)
    {
      return base == null ? String.class : null;
    }
  }

  private AdfShareUtils()
  {
  }

  private static final Pattern _EXPRESSION = Pattern.compile("[#$]\\{([^}]*)\\}");
}
