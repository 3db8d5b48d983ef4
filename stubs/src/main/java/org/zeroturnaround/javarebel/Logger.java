// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

/**
 * Prints to standard error behind its prefix; "{}" in a message takes the next argument. Trace
 * lines print only with -Dhost.trace=true.
 */
public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("host.trace");
  }

  public boolean isEnabled() {
    return true;
  }

  public void log(String message) {
    info(message);
  }

  public void info(String message) {
    print("INFO", message, null);
  }

  public void info(String format, Object arg) {
    info(format, new Object[] { arg });
  }

  public void info(String format, Object[] args) {
    print("INFO", format(format, args), null);
  }

  public void warn(String message) {
    print("WARN", message, null);
  }

  public void error(Throwable e) {
    print("ERROR", String.valueOf(e), e);
  }

  public void errorEcho(String message, Throwable e) {
    print("ERROR", message, e);
  }

  public void trace(String message) {
    trace(message, (Throwable) null);
  }

  public void trace(String format, Object[] args) {
    trace(format(format, args), (Throwable) null);
  }

  public void trace(String message, Throwable e) {
    if (isTraceEnabled()) {
      print("TRACE", message, e);
    }
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private static String format(String format, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = format.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(format, from, at).append(arg);
      from = at + 2;
    }
    return sb.append(format.substring(from)).toString();
  }

  private void print(String level, String message, Throwable e) {
    System.err.println("[" + prefix + "] " + level + " " + message);
    if (e != null) {
      e.printStackTrace();
    }
  }
}
