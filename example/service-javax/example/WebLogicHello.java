/*
 * javax.jws service WebLogicHelloService, whose one method, hello, greets the given name.
 */
package example;

import javax.jws.WebService;

@WebService(serviceName = "WebLogicHelloService")
public class WebLogicHello {

  public String hello(String name) {
    return "Hello from WebLogic, " + name;
  }
}
