/*
 * Runs web apps with Metro's javax servlet. Rewriting sun-jaxws.xml and recompiling Hello must
 * make the next requests serve the new endpoints. Patterns that web.xml does not map must share
 * one added servlet. A reload that fails on a missing class must leave the working endpoints
 * answering.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.catalina.Wrapper;
import org.junit.Test;

/** On Tomcat 9, a changed endpoint class makes the next GET reload sun-jaxws.xml. */
public class JavaxEndpointReloadTest {

  @Test
  public void newUrlPatternAnswersAfterNextGet() throws Exception {
    WebApp app = new WebApp("javax-reload", "javax", "/hello");
    assertTrue(app.get("/hello?wsdl").startsWith("200"));
    // /hi is in neither web.xml nor sun-jaxws.xml yet, so Tomcat answers 404.
    assertTrue(app.get("/hi?wsdl").startsWith("404"));

    app.endpoints("/hello", "/hi");
    app.compileHello("greet");

    assertTrue(app.await("/hello?wsdl", "greet").startsWith("200"));
    assertTrue(app.get("/hi?wsdl").contains("greet"));
  }

  @Test
  public void dynamicServletOnlyForUnmappedPatternsAndReused() throws Exception {
    WebApp app = new WebApp("mappings", "javax", "/hello");
    app.compileHello("greet");
    assertTrue(app.await("/hello?wsdl", "greet").startsWith("200"));
    assertNull("all patterns mapped: no servlet added", app.context.findChild("Dynamic JAXWS Servlet"));

    app.endpoints("/hello", "/hi");
    app.compileHello("welcome");
    assertTrue(app.await("/hello?wsdl", "welcome").startsWith("200"));
    assertTrue(app.get("/hi?wsdl").startsWith("200"));

    app.endpoints("/hello", "/hi", "/third");
    app.compileHello("salute");
    assertTrue(app.await("/hello?wsdl", "salute").startsWith("200"));
    assertTrue(app.get("/third?wsdl").startsWith("200"));
    // One dynamic servlet, reused, now holds both /hi and /third rather than one servlet per
    // pattern.
    Wrapper dynamic = (Wrapper) app.context.findChild("Dynamic JAXWS Servlet");
    assertTrue(java.util.Arrays.asList(dynamic.findMappings()).containsAll(java.util.Arrays.asList("/hi", "/third")));
  }

  @Test
  public void failedReloadKeepsServingEndpoints() throws Exception {
    WebApp app = new WebApp("failure", "javax", "/hello");
    app.endpoints("/hello", "missing:/bad");
    app.compileHello("greet");
    // The reload is expected to fail, so there is nothing to await; the test just waits through
    // several of the agent's quarter-second checks.
    Thread.sleep(1500);

    String wsdl = app.get("/hello?wsdl");
    assertTrue(wsdl.startsWith("200"));
    assertFalse(app.get("/bad?wsdl").startsWith("200"));
  }
}
