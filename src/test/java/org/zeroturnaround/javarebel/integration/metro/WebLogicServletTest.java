/*
 * The patched JAXWSServlet at /weblogic must answer from a new endpoint after Hello is recompiled,
 * and answer 400 once Hello loses its annotations. JAXWSServletCBP must leave a plain HttpServlet
 * without added fields or methods.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.metro.cbp.JAXWSServletCBP;

/** The patched WebLogic JAX-WS servlet (its stand-in) reinitializes its endpoint after a change. */
public class WebLogicServletTest {

  static class PlainServlet extends HttpServlet {
  }

  @Test
  public void changeRecreatesEndpointAndRemovedWebServiceGives400() throws Exception {
    WebApp app = new WebApp("weblogic", "javax", "/hello");
    String first = app.get("/weblogic");
    assertTrue(first, first.startsWith("200 Endpoint"));

    app.compileHello("greet");
    // The reload is not polled for; 1.5 s covers several of the agent's quarter-second checks.
    Thread.sleep(1500);
    String second = app.get("/weblogic");
    assertTrue(second.startsWith("200 Endpoint"));
    assertNotEquals("a new endpoint answers", first, second);

    // Null drops @WebService and @WebMethod, so Hello is no longer a web service.
    app.compileHello(null);
    Thread.sleep(1500);
    assertTrue(app.get("/weblogic").startsWith("400"));
  }

  @Test
  public void httpServletWithoutJclfIsLeftAsItIs() throws Exception {
    String name = PlainServlet.class.getName();
    byte[] bytes;
    try (InputStream in = PlainServlet.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
      bytes = in.readAllBytes();
    }
    byte[] processed = new JAXWSServletCBP().process(getClass().getClassLoader(), name, bytes);
    CtClass ctClass = new ClassPool().makeClass(new ByteArrayInputStream(processed));
    // PlainServlet declares no members of its own, so any field or method here would have come
    // from the processor.
    assertEquals(0, ctClass.getDeclaredFields().length);
    assertEquals(0, ctClass.getDeclaredMethods().length);
  }
}
