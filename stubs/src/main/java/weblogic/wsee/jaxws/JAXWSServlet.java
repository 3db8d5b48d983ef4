// Stand-in for WebLogic's JAX-WS servlet, written from what the plugin patches; not the real product.
package weblogic.wsee.jaxws;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.WSEndpoint;

import weblogic.wsee.util.JAXWSClassLoaderFactory;

/** Serves the endpoint of the class named by the init parameter "service-class". */
public class JAXWSServlet extends HttpServlet {
  private final JAXWSClassLoaderFactory jclf = new JAXWSClassLoaderFactory();
  private WSEndpoint<?> wsep;

  @Override
  public void init() throws ServletException {
    try {
      registerEndpoint();
    } catch (ClassNotFoundException e) {
      throw new ServletException(e);
    }
  }

  protected void registerEndpoint() throws ClassNotFoundException {
    Class<?> implementation = Thread.currentThread().getContextClassLoader().loadClass(getInitParameter("service-class"));
    wsep = WSEndpoint.create(implementation, true, null, null, null, null, BindingID.parse(implementation).createBinding(), null, null, (URL) null);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    answer(response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    answer(response);
  }

  /**
   * Every GET and POST gets the same plain-text line about the endpoint, and the request is never
   * read. A real JAX-WS servlet would instead process the SOAP message or serve the WSDL.
   */
  private void answer(HttpServletResponse response) throws IOException {
    response.setContentType("text/plain");
    response.getWriter().println("Endpoint " + System.identityHashCode(wsep) + " of service " + wsep.getServiceName()
        + " implemented by " + wsep.getImplementationClass().getName());
  }

  @Override
  public void destroy() {
    if (wsep != null) {
      wsep.dispose();
    }
  }
}
