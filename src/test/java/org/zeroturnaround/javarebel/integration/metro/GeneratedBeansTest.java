/*
 * Tests generated JAX-WS wrapper beans and GeneratedClassHelper under reloading. A recompiled
 * Hello redefines its loaded wrapper in place. The helper allows one generation per port class and
 * bean name until that port class gets an event. Helpers are cached per class loader until
 * destroyed. Modelling a port class leaves its loader collectable. Metro's Injector rejects bytes
 * that are not a class.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.ws.WebServiceException;

import org.junit.Test;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.databinding.DatabindingConfig;
import com.sun.xml.ws.model.RuntimeModeler;

/** Generated wrapper beans follow a changed port class; GeneratedClassHelper's rules. */
public class GeneratedBeansTest {

  @Test
  public void portClassEventRedefinesGeneratedWrapper() throws Exception {
    WebApp app = new WebApp("generated-beans", "javax", "/hello");
    ClassLoader loader = app.context.getLoader().getClassLoader();
    // The wrapper bean for sayHello, fetched through the web app's loader; its XmlRootElement name
    // follows the operation name.
    Class<?> wrapper = loader.loadClass("example.jaxws.SayHello");
    assertEquals("sayHello", wrapper.getAnnotation(XmlRootElement.class).name());

    System.gc();
    app.compileHello("greet");
    // Polls every 200 ms for up to 15 s, because the agent notices changed class files and
    // redefines them on its own thread.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
        && !"greet".equals(wrapper.getAnnotation(XmlRootElement.class).name());) {
      Thread.sleep(200);
    }
    assertEquals("greet", wrapper.getAnnotation(XmlRootElement.class).name());
    // Same Class object: the wrapper was redefined in place, not replaced by a new class.
    assertSame(wrapper, loader.loadClass("example.jaxws.SayHello"));
  }

  @Test
  public void generateNewClassRules() {
    // An empty URLClassLoader still delegates to its parent, so it finds java.lang.String but not
    // example.jaxws.Missing.
    GeneratedClassHelper helper = GeneratedClassHelper.getInstance(new URLClassLoader(new URL[0]));
    assertFalse("the loader finds it", helper.generateNewClass(GeneratedBeansTest.class, "java.lang.String"));
    assertTrue(helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
    assertFalse("once per name", helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
    assertTrue("per port class", helper.generateNewClass(Object.class, "example.jaxws.Missing"));

    // A class event for the port class forgets the names generated for it, so Missing may be
    // generated once more.
    helper.onClassEvent(1, GeneratedBeansTest.class);
    assertTrue("again after the port class's event", helper.generateNewClass(GeneratedBeansTest.class, "example.jaxws.Missing"));
  }

  @Test
  public void oneHelperPerClassLoaderUntilDestroyed() {
    ClassLoader loader = new URLClassLoader(new URL[0]);
    GeneratedClassHelper helper = GeneratedClassHelper.getInstance(loader);
    assertSame(helper, GeneratedClassHelper.getInstance(loader));
    assertNotSame(helper, GeneratedClassHelper.getInstance(new URLClassLoader(new URL[0])));

    // onDestroy drops the cached helper, so the same loader then gets a fresh one.
    helper.onDestroy(loader);
    assertNotSame(helper, GeneratedClassHelper.getInstance(loader));
  }

  @Test
  public void modeledClassLoaderCanBeCollected() throws Exception {
    File dir = Files.createTempDirectory("modeled").toFile();
    File source = new File(dir, "P.java");
    Files.writeString(source.toPath(), "package modeled; @javax.jws.WebService public class P { public String hi(String n) { return n; } }");
    WebApp.compile(source, dir);
    // buildModel runs in its own frame, so no local of this method strongly holds the loader or P
    // while GC runs.
    WeakReference<ClassLoader> loader = buildModel(new URLClassLoader(new URL[] { dir.toURI().toURL() }));
    // Up to 50 rounds of GC with 100 ms pauses, about 5 s, before the weak reference must be
    // cleared.
    for (int i = 0; i < 50 && loader.get() != null; i++) {
      System.gc();
      Thread.sleep(100);
    }
    assertNull("the port class's loader is collected", loader.get());
  }

  private static WeakReference<ClassLoader> buildModel(ClassLoader loader) throws Exception {
    DatabindingConfig config = new DatabindingConfig();
    config.setEndpointClass(loader.loadClass("modeled.P"));
    config.setClassLoader(loader);
    config.getMappingInfo().setBindingID(BindingID.SOAP11_HTTP);
    new RuntimeModeler(config).buildRuntimeModel();
    return new WeakReference<ClassLoader>(loader);
  }

  @Test
  public void injectorFailsOnAClassItCannotDefine() throws Exception {
    Method inject = Class.forName("com.sun.xml.ws.model.Injector").getDeclaredMethod("inject", ClassLoader.class, String.class, byte[].class);
    inject.setAccessible(true);
    try {
      // Three bytes are no class file. inject is static, so the receiver is null, and its failure
      // arrives wrapped in InvocationTargetException.
      inject.invoke(null, new URLClassLoader(new URL[0]), "example.jaxws.Broken", new byte[] { 1, 2, 3 });
      fail("no class was defined");
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof WebServiceException);
    }
  }
}
