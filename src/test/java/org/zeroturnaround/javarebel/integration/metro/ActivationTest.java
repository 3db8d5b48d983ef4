/*
 * Checks that the plugin is active under the agent. Three Metro classes must load assignable to
 * the plugin's matching Jr-prefixed types. MetroPlugin.checkDependencies must fail when either
 * WSServletContextListener or ServletAdapter cannot be found.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

/** The agent activates the plugin and its processors patch Metro's classes as they load. */
public class ActivationTest {

  @Test
  public void metroClassesLoadPatched() throws Exception {
    assertTrue(JrWSServletDelegate.class.isAssignableFrom(Class.forName("com.sun.xml.ws.transport.http.servlet.WSServletDelegate")));
    assertTrue(JrDeploymentDescriptorParser.class.isAssignableFrom(Class.forName("com.sun.xml.ws.transport.http.DeploymentDescriptorParser")));
    assertTrue(JrServletContainer.class.isAssignableFrom(Class.forName("com.sun.xml.ws.transport.http.servlet.ServletContainer")));
  }

  @Test
  public void checkDependenciesNeedsBothMetroClasses() {
    // "none" names no real class, so every lookup succeeds and the check passes.
    assertTrue(new MetroPlugin().checkDependencies(null, without("none")));
    assertFalse(new MetroPlugin().checkDependencies(null, without("com.sun.xml.ws.transport.http.servlet.WSServletContextListener")));
    assertFalse(new MetroPlugin().checkDependencies(null, without("com.sun.xml.ws.transport.http.servlet.ServletAdapter")));
  }

  private static ClassResourceSource without(String missing) {
    ClassLoader cl = ActivationTest.class.getClassLoader();
    // Looks up class files on the test's own loader and answers null only for the one excluded
    // name, as a source lacking that class would.
    return name -> name.equals(missing) ? null : cl.getResource(name.replace('.', '/') + ".class");
  }
}
