package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

/** Job 4: generated wrapper beans follow a changed port class; GeneratedClassHelper's rules. */
public class GeneratedBeansTest {

  @Test
  public void portClassEventRedefinesGeneratedWrapper() throws Exception {
    WebApp app = new WebApp("job4", "javax", "/hello");
    ClassLoader loader = app.context.getLoader().getClassLoader();
    Class<?> wrapper = loader.loadClass("example.jaxws.SayHello");
    assertEquals("sayHello", wrapper.getAnnotation(XmlRootElement.class).name());

    app.compileHello("greet");
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
        && !"greet".equals(wrapper.getAnnotation(XmlRootElement.class).name());) {
      Thread.sleep(200);
    }
    assertEquals("greet", wrapper.getAnnotation(XmlRootElement.class).name());
    assertSame(wrapper, loader.loadClass("example.jaxws.SayHello"));
  }

  @Test
  public void generateNewClassRules() {
    GeneratedClassHelper helper = GeneratedClassHelper.getInstance(new URLClassLoader(new URL[0]));
    assertFalse("the loader finds it", helper.generateNewClass(GeneratedBeansTest.class, "java.lang.String"));
    assertTrue(helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
    assertFalse("once per name", helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
    assertTrue("per port class", helper.generateNewClass(Object.class, "example.jaxws.Missing"));

    helper.onClassEvent(1, GeneratedBeansTest.class);
    assertTrue("again after the port class's event", helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
  }

  @Test
  public void oneHelperPerClassLoaderUntilDestroyed() {
    ClassLoader loader = new URLClassLoader(new URL[0]);
    GeneratedClassHelper helper = GeneratedClassHelper.getInstance(loader);
    assertSame(helper, GeneratedClassHelper.getInstance(loader));
    assertNotSame(helper, GeneratedClassHelper.getInstance(new URLClassLoader(new URL[0])));

    helper.onDestroy(loader);
    assertNotSame(helper, GeneratedClassHelper.getInstance(loader));
  }
}
