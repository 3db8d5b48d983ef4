/*
 * javax.jws service SpringHelloService, whose springHello operation maps to hello, which greets
 * the name.
 */
package example;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService(serviceName = "SpringHelloService")
public class SpringHello {

  @WebMethod(operationName = "springHello")
  public String hello(String name) {
    return "Hello from Spring, " + name;
  }
}
