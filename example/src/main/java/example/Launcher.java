package example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/** Serves the web app folder named by the argument at http://localhost:PORT/ (-Dport, 8080 by default). */
public class Launcher {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setPort(Integer.getInteger("port", 8080));
    // Creates the default connector; without this call Tomcat listens on no port.
    tomcat.getConnector();
    tomcat.setAddDefaultWebXmlToWebapp(false);
    // Must be set before the web app is added: no jar is scanned.
    System.setProperty("tomcat.util.scan.StandardJarScanFilter.jarsToSkip", "*.jar");
    // args[0] is required and throws when absent; "" makes the app the root context.
    Context context = tomcat.addWebapp("", new File(args[0]).getAbsolutePath());
    tomcat.start();
    // WEB-INF/sun-jaxws.xml is read again on reload: no cached copy
    context.getResources().setCachingAllowed(false);
    tomcat.getServer().await();
  }
}
