/*
 * Builds a throwaway web app on disk and deploys it into one Tomcat shared by the whole test JVM.
 * The constructor writes web.xml, and for Spring also applicationContext.xml, then sun-jaxws.xml,
 * and compiles Hello before adding the folder as a context. Tests then change the app on disk with
 * endpoints and compileHello, and observe it over HTTP with get or await.
 */
package org.zeroturnaround.javarebel.integration.metro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A web app in a temporary folder with Metro's listener and servlet and the service class
 * example.Hello compiled into its WEB-INF/classes, served by Tomcat embedded in the test JVM
 * (and so under the agent).
 */
class WebApp {
  /**
   * Created lazily in tomcat() and shared by every WebApp; get reads it without locking, so it
   * relies on a constructor having run first.
   */
  private static Tomcat tomcat;

  final File dir;
  final Context context;
  /**
   * "javax" or "jakarta": the package placed before .jws in the generated annotations.
   */
  private final String annotationPackage;

  WebApp(String name, String annotationPackage, String... urlPatterns) throws Exception {
    this(name, annotationPackage, false, urlPatterns);
  }

  /** With spring, also a jaxws-spring binding of example.Hello (an inner bean) to /spring. */
  WebApp(String name, String annotationPackage, boolean spring, String... urlPatterns) throws Exception {
    this.annotationPackage = annotationPackage;
    dir = Files.createTempDirectory(name).toFile();
    if (spring) {
      write("WEB-INF/applicationContext.xml", "<beans xmlns='http://www.springframework.org/schema/beans'"
          + " xmlns:ws='http://jax-ws.dev.java.net/spring/core' xmlns:wss='http://jax-ws.dev.java.net/spring/servlet'"
          + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='"
          + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd "
          + "http://jax-ws.dev.java.net/spring/core http://jax-ws.dev.java.net/spring/core.xsd "
          + "http://jax-ws.dev.java.net/spring/servlet http://jax-ws.dev.java.net/spring/servlet.xsd'>"
          + "<wss:binding url='/spring'><wss:service><ws:service><ws:bean><bean class='example.Hello'/></ws:bean></ws:service>"
          + "</wss:service></wss:binding></beans>");
    }
    // The /weblogic servlet is declared only for javax, and the jaxws servlet maps /hello alone,
    // whatever patterns sun-jaxws.xml lists.
    write("WEB-INF/web.xml", "<web-app>" + (spring
        ? "<listener><listener-class>org.springframework.web.context.ContextLoaderListener</listener-class></listener>"
        + "<servlet><servlet-name>spring</servlet-name><servlet-class>com.sun.xml.ws.transport.http.servlet.WSSpringServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>spring</servlet-name><url-pattern>/spring</url-pattern></servlet-mapping>" : "")
        + ("javax".equals(annotationPackage)
        ? "<servlet><servlet-name>weblogic</servlet-name><servlet-class>weblogic.wsee.jaxws.JAXWSServlet</servlet-class>"
        + "<init-param><param-name>service-class</param-name><param-value>example.Hello</param-value></init-param></servlet>"
        + "<servlet-mapping><servlet-name>weblogic</servlet-name><url-pattern>/weblogic</url-pattern></servlet-mapping>" : "")
        + "<listener><listener-class>com.sun.xml.ws.transport.http.servlet.WSServletContextListener</listener-class></listener>"
        + "<servlet><servlet-name>jaxws</servlet-name><servlet-class>com.sun.xml.ws.transport.http.servlet.WSServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>jaxws</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>");
    // The descriptors and the compiled class must exist before addWebapp, because adding a context
    // to a running Tomcat starts it at once.
    endpoints(urlPatterns);
    compileHello("sayHello");
    context = tomcat().addWebapp("/" + name, dir.getAbsolutePath());
    // Off, so later rewrites of sun-jaxws.xml and class files are read fresh rather than from
    // Tomcat's resource cache.
    context.getResources().setCachingAllowed(false);
  }

  private static synchronized Tomcat tomcat() throws Exception {
    if (tomcat == null) {
      // Skips every jar in Tomcat's jar scan, so no jar on the test class path is scanned when a
      // context starts.
      System.setProperty("tomcat.util.scan.StandardJarScanFilter.jarsToSkip", "*.jar");
      tomcat = new Tomcat();
      tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
      // Port 0 lets the OS pick a free port; get reads the real one from the connector.
      tomcat.setPort(0);
      tomcat.getConnector();
      tomcat.setAddDefaultWebXmlToWebapp(false);
      tomcat.start();
    }
    return tomcat;
  }

  /** Writes sun-jaxws.xml with one example.Hello endpoint a pattern; "missing:/x" names a class that doesn't exist. */
  void endpoints(String... urlPatterns) throws IOException {
    StringBuilder xml = new StringBuilder("<endpoints xmlns='http://java.sun.com/xml/ns/jax-ws/ri/runtime' version='2.0'>");
    for (String pattern : urlPatterns) {
      // A "missing:" prefix points the endpoint at a class that is never compiled, so the reload
      // fails.
      String impl = pattern.startsWith("missing:") ? "example.Missing" : "example.Hello";
      // Keeps everything from the first slash: "missing:/bad" becomes "/bad", and "/hi" stays
      // "/hi".
      pattern = pattern.substring(pattern.indexOf('/'));
      // The endpoint name is the pattern without its leading slash plus a prefix, so /hi gives
      // "ehi".
      xml.append("<endpoint name='e").append(pattern.substring(1)).append("' implementation='").append(impl)
          .append("' url-pattern='").append(pattern).append("'/>");
    }
    write("WEB-INF/sun-jaxws.xml", xml.append("</endpoints>").toString());
  }

  /** Compiles example.Hello; with no operation name, with no annotations. */
  void compileHello(String operationName) throws IOException {
    String ws = "@" + annotationPackage + ".jws.";
    // Only the operation name varies between compiles, and the WSDL then shows it; the service
    // name stays HelloService.
    File source = write("src/example/Hello.java", "package example; " + (operationName == null ? "" : ws + "WebService(serviceName = \"HelloService\")")
        + " public class Hello { " + (operationName == null ? "" : ws + "WebMethod(operationName = \"" + operationName + "\")")
        + " public String sayHello(String name) { return \"Hello, \" + name; } }");
    // Writes straight into WEB-INF/classes, so the running app's class file changes under the
    // agent's watch.
    compile(source, new File(dir, "WEB-INF/classes"));
  }

  /** Compiles the source into the folder against the test class path. */
  static void compile(File source, File classes) {
    // Null streams mean the compiler uses System.in, out and err; the test class path supplies the
    // annotations it needs.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
        "-d", classes.getPath(), source.getPath());
    assertEquals("javac exit code", 0, rc);
  }

  private File write(String path, String content) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** The status and body of a GET of the path below this web app. */
  String get(String path) throws Exception {
    // context.getPath() is "/" plus the app name, so "/hello?wsdl" in app "x" goes to
    // /x/hello?wsdl.
    URL url = new URL("http", "localhost", tomcat.getConnector().getLocalPort(), context.getPath() + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    int code = connection.getResponseCode();
    // Error statuses carry their body on the error stream, which may be null, hence the empty-body
    // fallback.
    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** GETs the path (each GET runs a pending reload first) until its answer holds the text, or 15 s pass. */
  String await(String path, String text) throws Exception {
    String answer = get(path);
    // The first GET happens before the loop, so an answer that already matches returns without
    // sleeping.
    for (long end = System.currentTimeMillis() + 15000; !answer.contains(text) && System.currentTimeMillis() < end; answer = get(path)) {
      Thread.sleep(200);
    }
    return answer;
  }
}
