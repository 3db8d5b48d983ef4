/*
 * Unit checks for JavaxWSReloader and SimpleClassEventListener. reset reads no resource when the
 * context holds no stored parser. A listener reports a class event once and then reads clean.
 * Changed class files are noticed only for classes that can be reloaded.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

/** The rules that the endpoint reload rests on. */
public class ReloadRulesTest {

  /** Reloadable (loaded from a directory), and a Runnable. */
  static class Fixture implements Runnable {
    public void run() {
    }
  }

  @Test
  public void resetDoesNothingWithoutStoredParser() {
    boolean[] resourceRead = new boolean[1];
    // Every attribute lookup answers null, so there is no stored parser; reading any resource
    // would set the flag.
    new JavaxWSReloader().reset(new RebelServletContext() {
      public Object getAttribute(String name) {
        return null;
      }

      public URL getResource(String path) {
        resourceRead[0] = true;
        return null;
      }
    }, null);
    assertFalse(resourceRead[0]);
  }

  @Test
  public void listenerReportsOneChangeOnceAndWatchesOnlyReloadableClasses() throws Exception {
    SimpleClassEventListener listener = new SimpleClassEventListener();
    listener.onClassEvent(0, Fixture.class);
    assertTrue(listener.isDirty());
    assertFalse(listener.isDirty());

    SimpleClassEventListener ofReloadable = new SimpleClassEventListener();
    ofReloadable.registerClass(Fixture.class);
    SimpleClassEventListener ofJdkType = new SimpleClassEventListener();
    ofJdkType.registerClass(Runnable.class);

    // Fixture's class file inside the test-classes directory it was loaded from.
    File classFile = new File(new File(Fixture.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
        Fixture.class.getName().replace('.', '/') + ".class");
    // Moving the file's time 5 s ahead makes it look changed, and the 1 s sleep gives the agent's
    // checks time to see it.
    assertTrue(classFile.setLastModified(classFile.lastModified() + 5000));
    Thread.sleep(1000);
    assertTrue(ofReloadable.isDirty());
    assertFalse("Runnable is not reloadable, so not watched", ofJdkType.isDirty());
  }
}
