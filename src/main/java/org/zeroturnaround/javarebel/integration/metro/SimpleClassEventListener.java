/*
 * Raises a dirty flag on any class event in the hierarchies of registered reloadable classes;
 * isDirty reports and resets it.
 */
package org.zeroturnaround.javarebel.integration.metro;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

public class SimpleClassEventListener extends ClassEventListenerAdapter {
  private AtomicBoolean dirty = new AtomicBoolean();
  private final Set<Class<?>> jrClasses = new HashSet<>();

  @Override
  public void onClassEvent(int eventType, Class<?> clazz) {
    dirty.set(true);
  }

  public boolean isDirty() {
    // Reading also resets, so a burst of events is reported once.
    return dirty.getAndSet(false);
  }

  public void registerClass(Class<?> implClass) {
    if (ReloaderFactory.getInstance().isReloadableClass(implClass)) {
      // The set keeps a class from being registered twice.
      if (jrClasses.add(implClass)) {
        ReloaderFactory.getInstance().addHierarchyReloadListener(implClass, weak);
      }
    }
  }

}
