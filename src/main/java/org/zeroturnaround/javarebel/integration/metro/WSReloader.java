/*
 * Rebuilds Metro's web service endpoints after a reload. reset reparses the descriptor with the
 * parser stored in the servlet context, may map new URL patterns to a dynamic servlet, then
 * refills the delegate's adapters and patterns. Subclasses supply the servlet API calls for javax
 * or jakarta.
 */
package org.zeroturnaround.javarebel.integration.metro;

import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.servlet.JrHttpAdapterList;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServlet;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class WSReloader {

  private static final Logger log = LoggerFactory.getLogger(MetroPlugin.PRODUCT_PREFIX);

  
  /**
   * Path of the Metro runtime descriptor, resolved through the servlet context.
   */
  static final String JAXWS_RI_RUNTIME = "/WEB-INF/sun-jaxws.xml";


  public void reset(RebelServletContext context, JrWSServletDelegate delegate) {
    // No parser stored under this attribute means nothing to reload, so the call returns at once.
    Object parserObj = context.getAttribute("org.zeroturnaround.javarebel.plugin.jaxws.deploymentDescriptorParser");
    if (parserObj == null) {
      return;
    }

    // Locking the parser keeps two reloads for the same context from interleaving their clearing
    // and parsing.
    synchronized (parserObj) {
      StopWatch sw = log.createStopWatch(MetroPlugin.PRODUCT_PREFIX + ".WSReloader");

      ClassLoader oldCl = null;
      JrDeploymentDescriptorParser parser = null;
      try {
        parser = (JrDeploymentDescriptorParser) parserObj;
        
        oldCl = parser.jrGetClassLoader();
        // Parsing runs under the thread's context class loader; the finally block restores the
        // previous loader, and skips this when none was read, as when the cast failed.
        parser.jrSetClassLoader(Thread.currentThread().getContextClassLoader());

        // clear old endpoints
        clearOldEndpoints(parser);

        // clear adapters
        parser.jrClearAdapterFactory();
        // Endpoints, adapter factory and name set are all emptied before parse runs.
        parser.jrGetNames().clear();

        // parse sun-jaxws.xml
        URL sunJaxWsXml = context.getResource(JAXWS_RI_RUNTIME);
        if (log.isEnabled()) {
          log.log("Parsing jaxws on " + MiscUtil.identityToString(context) + " from " + sunJaxWsXml);
        }

        // Any Throwable in this block, such as from a missing descriptor, is logged and not
        // rethrown.
        List<ServletAdapter> adapters = parser.parse(sunJaxWsXml.toExternalForm(), sunJaxWsXml.openStream());
        // A missing version attribute also skips the mapping update.
        String jaxwsVersion = (String) context.getAttribute(MetroPlugin.JAXWS_VERSION);
        // only update servlet mapping when reloading METRO 2.2
        if ("2.2".equals(jaxwsVersion)) {
          updateServletMappings(adapters, context);
        } else {
          log.info("Skipping update of servlet mappings because of wrong unsupported metro version.");
        }

        updateDelegate(delegate, adapters);
      } catch (Throwable e) {
        log.errorEcho("WS reloading failed", e);
      } finally {
        if (oldCl != null) {
          parser.jrSetClassLoader(oldCl);
        }
        sw.stop();
      }
    }
  }

  /**
   * For a Spring-configured delegate: rebuilds the bindings from the Spring bean factory, hands the
   * new adapters' state to the delegate's adapter list and registers its URL patterns again.
   */
  public static Runnable createSpringReloader(final ServletContext servletContext, final Object delegate) {
    return new Runnable() {
      public void run() {
        try {
          ServletAdapterList adapters = SpringAdapterHelper.getRefreshedAdapters(servletContext);
          JrWSServletDelegate jrDelegate = (JrWSServletDelegate) delegate;
          ((JrHttpAdapterList) jrDelegate.jrGetAdapters()).jrReplaceState(adapters);
          jrDelegate.jrClearUrlPatternEndpoints();
          for (ServletAdapter adapter : adapters) {
            jrDelegate.jrRegisterEndpointUrlPattern(adapter);
          }
        } catch (Throwable e) {
          // Failures are logged, not thrown, so the Runnable's caller never sees them.
          log.errorEcho("WS reloading failed", e);
        }
      }
    };
  }

  private static void clearOldEndpoints(JrDeploymentDescriptorParser parser) throws Exception {
    Container container = parser.jrGetContainer();
    // Only containers patched to implement JrServletContainer are cleared.
    if (container instanceof JrServletContainer) {
      ((JrServletContainer) container).jrClearEndpoints();
    }
  }

  /**
   * Maps each adapter URL pattern that no existing servlet serves onto a servlet named "Dynamic
   * JAXWS Servlet", created as a WSServlet when missing. Example: adapters at /a and /b with /a
   * already mapped add only /b; if every pattern is mapped nothing is registered.
   */
  private void updateServletMappings(List<ServletAdapter> adapters, final RebelServletContext context) {
    // A set, so a pattern shared by several adapters is added once.
    Set<String> unregisteredUrlPatterns = new HashSet<String>();

    Collection<? extends Object> registrations = getServletRegistrations(context).values();

    for (ServletAdapter adapter : adapters) {
      if (!existsServletForUrlPattern(adapter.urlPattern, registrations)) {
        unregisteredUrlPatterns.add(adapter.urlPattern);
      }

    }

    if (!unregisteredUrlPatterns.isEmpty()) {
      Object registration = getServletRegistration(context, "Dynamic JAXWS Servlet");
      if (registration == null) {
        registration = addServlet(context, "Dynamic JAXWS Servlet", WSServlet.class);

      }
      addMapping(registration, unregisteredUrlPatterns.toArray(new String[unregisteredUrlPatterns.size()]));
      setAsyncSupported(registration, true);
    }

  }


  /**
   * Matches by exact string equality; registrations with null mappings are skipped.
   */
  private boolean existsServletForUrlPattern(String urlpattern, Collection<? extends Object> registrations) {
    for (Object r : registrations) {
      if (getMappings(r) != null && getMappings(r).contains(urlpattern))
        return true;
    }

    return false;
  }

  private static void updateDelegate(JrWSServletDelegate delegate, List<ServletAdapter> adapters) throws Exception {
    // The delegate's own list is emptied and refilled rather than replaced, so holders of that
    // list see the new adapters.
    delegate.jrGetAdapters().clear();
    delegate.jrGetAdapters().addAll(adapters);
    // re-register endpoints to delegate
    delegate.jrClearUrlPatternEndpoints();
    for (ServletAdapter adapter : adapters) {
      delegate.jrRegisterEndpointUrlPattern(adapter);
    }
  }

  /**
   * Registrations are typed as Object so javax and jakarta subclasses can each cast to their own
   * API types.
   */
  protected abstract Map<String, ?> getServletRegistrations(RebelServletContext context);

  protected abstract Collection<String> getMappings(Object servletRegistration);

  protected abstract Object getServletRegistration(RebelServletContext context, String servletName);

  protected abstract Object addServlet(RebelServletContext context, String servletName, Class<?> servlet);

  protected abstract Set<String> addMapping(Object registration, String... urlPatterns);

  protected abstract void setAsyncSupported(Object registration, boolean isAsyncSupported);
}
