/*
 * Feeds mocked log entries straight to WebLogicLogger.logged and compares what LoggingService
 * prints to standard output. The tests cover the level-to-severity mapping, the bundle prefix, the
 * service property suffix and exception output.
 */
package com.oracle.weblogic.osgi.logger.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

class WebLogicLoggerTest {

   /**
    * Kept so the AfterEach hook can undo the System.setOut that each logged call makes.
    */
   private final PrintStream out = System.out;

   @AfterEach
   void restoreOut() {
      System.setOut(out);
   }

   /** Hands one entry with message "msg" to the listener and returns what the server log printed. */
   private static String logged(int level, Bundle bundle, ServiceReference ref, Throwable th) {
      LogEntry entry = mock(LogEntry.class);
      when(entry.getLevel()).thenReturn(level);
      when(entry.getBundle()).thenReturn(bundle);
      when(entry.getMessage()).thenReturn("msg");
      when(entry.getServiceReference()).thenReturn(ref);
      when(entry.getException()).thenReturn(th);
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      new WebLogicLogger().logged(entry);
      // trim drops the line separator that println appends, so the expected strings carry none.
      return printed.toString().trim();
   }

   private static Bundle bundle(String symbolicName) {
      Bundle bundle = mock(Bundle.class);
      when(bundle.getSymbolicName()).thenReturn(symbolicName);
      // The fixed id of 42 is why the expected messages contain :42:.
      when(bundle.getBundleId()).thenReturn(42L);
      return bundle;
   }

   @Test
   void levelsMapToSeverities() {
      // Pairs of level and severity; level 99 lies outside 1 to 4 and yields 8, the same as level
      // 1.
      int[][] levelToSeverity = {{1, 8}, {2, 16}, {3, 64}, {4, 128}, {99, 8}};
      for (int[] pair : levelToSeverity) {
         // With no bundle and no service reference both prefix fields are empty, which gives
         // ::msg.
         assertEquals("<" + pair[1] + "> <OSGiForApps> <::msg>", logged(pair[0], null, null, null));
      }
   }

   @Test
   void messageStartsWithTheBundle() {
      assertEquals("<64> <OSGiForApps> <app.core:42:msg>", logged(3, bundle("app.core"), null, null));
      // A null symbolic name prints as an empty field, not as the word null.
      assertEquals("<64> <OSGiForApps> <:42:msg>", logged(3, bundle(null), null, null));
   }

   @Test
   void messageEndsWithTheServiceProperties() {
      ServiceReference<?> ref = mock(ServiceReference.class);
      when(ref.getPropertyKeys()).thenReturn(new String[] {"one", "many", "none"});
      when(ref.getProperty("one")).thenReturn(new String[] {"a"});
      when(ref.getProperty("many")).thenReturn(new String[] {"a", "b"});
      // Keys keep their order: a one-element array prints bare, a longer one as {a,b,} with a
      // trailing comma, and none, left unstubbed, gets null from the mock and prints as null.
      assertEquals("<64> <OSGiForApps> <::msg:one=a,many={a,b,},none=null>", logged(3, null, ref, null));
   }

   @Test
   void exceptionIsHandedOn() {
      String printed = logged(1, null, null, new IllegalStateException("boom"));
      // The record line comes first, and the stack trace follows on the next line, starting with
      // the exception's toString.
      assertTrue(printed.startsWith("<8> <OSGiForApps> <::msg>" + System.lineSeparator()
            + "java.lang.IllegalStateException: boom"), printed);
   }
}
