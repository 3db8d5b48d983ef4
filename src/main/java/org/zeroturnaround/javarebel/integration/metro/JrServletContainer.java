/*
 * Lets WSReloader clear a patched servlet container's endpoints before reparsing.
 */
package org.zeroturnaround.javarebel.integration.metro;

public interface JrServletContainer {

  public void jrClearEndpoints();

}
