/*
 * Exposes HelloService through javax.jws: sayHello greets a name, and half halves an even number
 * but throws OddNumberException for an odd one.
 */
package example;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService(serviceName = "HelloService")
public class Hello {

  @WebMethod(operationName = "sayHello")
  public String sayHello(String name) {
    return "Hello, " + name;
  }

  @WebMethod
  public int half(int number) throws OddNumberException {
    if (number % 2 != 0) {
      throw new OddNumberException(number + " is odd");
    }
    return number / 2;
  }
}
