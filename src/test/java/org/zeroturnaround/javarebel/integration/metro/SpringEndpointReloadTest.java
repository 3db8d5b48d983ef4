/*
 * SpringAdapterHelper must rebuild a Spring-bound endpoint from the bean factory after Hello
 * changes, while the plain /hello endpoint keeps working. It must also reject a
 * WebApplicationContext that is not an AbstractApplicationContext.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.zeroturnaround.javarebel.integration.metro.SpringAdapterHelper.UnsupportedConfigurationException;

/** A Spring-configured endpoint is rebuilt from the bean factory after its class changes. */
public class SpringEndpointReloadTest {

  @Test
  public void changedServiceIsRebuiltFromBeanFactory() throws Exception {
    WebApp app = new WebApp("spring-reload", "javax", true, "/hello");
    assertTrue(app.get("/spring?wsdl").contains("sayHello"));

    app.compileHello("greet");
    assertTrue(app.await("/spring?wsdl", "greet").startsWith("200"));
    // The old operation name is gone, so the rebuilt model replaced the first one rather than
    // joining it.
    assertFalse(app.get("/spring?wsdl").contains("sayHello"));
    assertTrue(app.get("/hello?wsdl").startsWith("200"));
  }

  @Test(expected = UnsupportedConfigurationException.class)
  public void refusesContextThatIsNotAnAbstractApplicationContext() {
    // This context answers null to every call, and the ServletContext proxy hands it out for every
    // attribute, so the helper finds a context of the wrong kind.
    Object applicationContext = proxy(WebApplicationContext.class, null);
    SpringAdapterHelper.getRefreshedAdapters((ServletContext) proxy(ServletContext.class, applicationContext));
  }

  /** An instance of the interface whose every method answers the given value. */
  private static Object proxy(Class<?> type, Object answer) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> answer);
  }
}
