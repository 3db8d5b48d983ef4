/*
 * Exposes HelloService through jakarta.jws, whose sayHello operation greets the given name.
 */
package example;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

@WebService(serviceName = "HelloService")
public class Hello {

  @WebMethod(operationName = "sayHello")
  public String sayHello(String name) {
    return "Hello, " + name;
  }
}
