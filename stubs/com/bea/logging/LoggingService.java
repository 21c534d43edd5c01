/*
 * Stand-in for the application server's log service, which is not published. It prints each
 * record to standard output so that the bundle can run outside the server.
 */
package com.bea.logging;

public class LoggingService {

   private static final LoggingService INSTANCE = new LoggingService();

   public static LoggingService getInstance() {
      return INSTANCE;
   }

   public void log(String subsystem, int severity, String message) {
      log(subsystem, severity, message, null);
   }

   public synchronized void log(String subsystem, int severity, String message, Throwable th) {
      System.out.println("<" + severity + "> <" + subsystem + "> <" + message + ">");
      if (th != null) {
         th.printStackTrace(System.out);
      }
   }
}
