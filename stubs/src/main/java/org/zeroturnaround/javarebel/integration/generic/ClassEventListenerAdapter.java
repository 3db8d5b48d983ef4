// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/** A listener of default priority, with a weak wrapper of itself to register. */
public abstract class ClassEventListenerAdapter implements ClassEventListener {
  protected final ClassEventListener weak = WeakUtil.weakCEL(this);

  public int priority() {
    return 0;
  }
}
