package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On Tomcat 10.1 with Metro 4 (surefire's execution "jakarta"), the jakarta reloader maps a new URL pattern. */
public class JakartaEndpointReloadTest {

  @Test
  public void newUrlPatternAnswersAfterNextGet() throws Exception {
    WebApp app = new WebApp("jakarta-reload", "jakarta", "/hello");
    app.endpoints("/hello", "/hi");
    // Both changes come before any GET; the GET in await runs the reload that maps /hi.
    app.compileHello("greet");

    assertTrue(app.await("/hello?wsdl", "greet").startsWith("200"));
    assertTrue(app.get("/hi?wsdl").startsWith("200"));
  }
}
