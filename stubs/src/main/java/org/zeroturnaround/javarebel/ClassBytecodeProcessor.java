// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

/** Turns the bytes of a class that is loading into the bytes to define. */
public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
