package org.zeroturnaround.javarebel.integration.metro;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Objects kept reachable for as long as a class is loaded. Each set is held by its class itself, so
 * what it holds may refer back to the class without keeping the class or its loader alive.
 */
public class ClassBoundReferences extends ClassValue<Set<Object>> {

  @Override
  protected Set<Object> computeValue(Class<?> type) {
    // Called once per class on first use; synchronized because several threads may add to one
    // class's set.
    return Collections.synchronizedSet(new HashSet<Object>());
  }
}
