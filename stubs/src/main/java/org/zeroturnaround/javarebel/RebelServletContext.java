// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/** The host makes the container's own ServletContext class implement this. */
public interface RebelServletContext {
  Object getAttribute(String name);

  URL getResource(String path) throws MalformedURLException;
}
