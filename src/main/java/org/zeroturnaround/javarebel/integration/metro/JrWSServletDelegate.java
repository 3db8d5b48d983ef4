/*
 * Access to a patched servlet delegate's adapter list and URL-pattern endpoints, which WSReloader
 * empties and refills.
 */
package org.zeroturnaround.javarebel.integration.metro;

import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.util.List;

public interface JrWSServletDelegate {
  
  public List<ServletAdapter> jrGetAdapters();
  
  public void jrClearUrlPatternEndpoints();
  
  public void jrRegisterEndpointUrlPattern(ServletAdapter adapter);

}
