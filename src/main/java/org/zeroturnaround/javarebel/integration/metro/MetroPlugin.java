/*
 * Plugin entry point for Metro JAX-WS. preinit registers an integration processor for each listed
 * Metro class and two WebLogic classes, and checkDependencies turns the plugin on only where two
 * Metro servlet classes can be found. The remaining methods describe the plugin.
 */
package org.zeroturnaround.javarebel.integration.metro;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.metro.cbp.DeploymentDescriptorParserCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.HttpAdapterListCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.InjectorCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.JAXWSClassLoaderFactoryCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.JAXWSServletCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.RuntimeModelerCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.ServletContainerCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.WSServletContextListenerCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.WSServletDelegateCBP;
import org.zeroturnaround.javarebel.integration.metro.cbp.WSSpringServletCBP;

public class MetroPlugin implements Plugin {

  /**
   * Servlet context attribute WSReloader reads for the JAX-WS version; only the exact value "2.2"
   * enables servlet mapping updates.
   */
  public static final String JAXWS_VERSION = "org.zeroturnaround.javarebel.plugin.jaxws.version";
  /**
   * Logger name shared by this package, also the prefix of WSReloader's stop watch name.
   */
  public static final String PRODUCT_PREFIX = "Metro";

  public void preinit() {
    // This plugin's own class loader is passed with most registrations below.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Each processor is keyed by the fully qualified name of the class it handles.
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.servlet.WSServletContextListener", new WSServletContextListenerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.servlet.WSServletDelegate", new WSServletDelegateCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.DeploymentDescriptorParser", new DeploymentDescriptorParserCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.HttpAdapterList", new HttpAdapterListCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.servlet.WSSpringServlet", new WSSpringServletCBP());
    
    // These two WebLogic classes use the overload without a class loader and are wrapped with
    // duplicate-patching protection, unlike the rest.
    integration.addIntegrationProcessor("weblogic.wsee.jaxws.JAXWSServlet", new JAXWSServletCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("weblogic.wsee.util.JAXWSClassLoaderFactory", new JAXWSClassLoaderFactoryCBP().withDuplicatePatchingProtection());

    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.model.Injector", new InjectorCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.model.RuntimeModeler", new RuntimeModelerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.xml.ws.transport.http.servlet.ServletContainer", new ServletContainerCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both class resources must be found; if either is missing the dependencies count as unmet.
    return null != crs.getClassResource("com.sun.xml.ws.transport.http.servlet.WSServletContextListener") && null != crs.getClassResource("com.sun.xml.ws.transport.http.servlet.ServletAdapter");
  }

  public String getId() {
    return "metro_plugin";
  }

  public String getName() {
    return "Metro (JAX-WS) plugin";
  }

  public String getDescription() {
    // HTML list items, one per feature.
    return "<li>Keeps track of sun-jaxws.xml and class changes, invoking deploymentDescriptorParser to rebuild the mappings</li>" + "<li>Updates Metro's dynamic servlets on servlet 3.0 environments</li>";
  }

  public String getAuthor() {
    // No author or website is given; both getters return null.
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
