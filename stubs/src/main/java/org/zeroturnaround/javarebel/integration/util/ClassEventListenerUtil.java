// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {
  /**
   * Holds the listener weakly and passes on only the events of classes that the class loader or
   * one of its children defined (all events when the loader is null).
   */
  public static ClassEventListener bindClassLoader(ClassEventListener listener, ClassLoader classLoader) {
    WeakReference<ClassEventListener> ref = new WeakReference<>(listener);
    WeakReference<ClassLoader> loaderRef = new WeakReference<>(classLoader);
    boolean anyLoader = classLoader == null;
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> clazz) {
        ClassEventListener l = ref.get();
        if (l != null && (anyLoader || isDefinedUnder(clazz.getClassLoader(), loaderRef.get()))) {
          l.onClassEvent(eventType, clazz);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l == null ? 0 : l.priority();
      }
    };
  }

  public static ClassEventListener bindContextClassLoader(ClassEventListener listener) {
    return bindClassLoader(listener, Thread.currentThread().getContextClassLoader());
  }

  private static boolean isDefinedUnder(ClassLoader loader, ClassLoader ancestor) {
    for (; loader != null; loader = loader.getParent()) {
      if (loader == ancestor) {
        return true;
      }
    }
    return false;
  }
}
