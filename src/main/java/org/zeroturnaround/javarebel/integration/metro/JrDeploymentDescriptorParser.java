/*
 * Methods a patched deployment descriptor parser exposes so WSReloader can swap its class loader,
 * reach its container, empty its adapter factory and name set, and parse again.
 */
package org.zeroturnaround.javarebel.integration.metro;

import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

public interface JrDeploymentDescriptorParser {

  public void jrSetClassLoader(ClassLoader cl);

  public ClassLoader jrGetClassLoader();
  
  public Container jrGetContainer();
  
  public void jrClearAdapterFactory();
  
  public List<ServletAdapter> parse(String systemId, InputStream is);
  
  public Set<String> jrGetNames();

}
