// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.support;

/** The host may cache what such a processor makes; the stand-in caches nothing. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
