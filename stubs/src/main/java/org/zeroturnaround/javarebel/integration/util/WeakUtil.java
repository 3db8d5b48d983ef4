// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

/** Wrappers that let a registry hold a listener without keeping it reachable. */
public class WeakUtil {
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return ClassEventListenerUtil.bindClassLoader(listener, null);
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<>(listener);
    return classLoader -> {
      ClassLoaderDestructionListener l = ref.get();
      if (l != null) {
        l.onDestroy(classLoader);
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}
