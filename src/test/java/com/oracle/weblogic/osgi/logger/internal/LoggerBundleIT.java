/*
 * Boots an embedded OSGi framework, captures standard output and counts the printed lines to check
 * that bundle events reach the server log once each and stop once the logger bundle stops. The
 * Activator is also called directly, with stop before start and stop twice in a row, and none of
 * these calls may throw.
 */
package com.oracle.weblogic.osgi.logger.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Runs the packed bundle with the real Felix Log bundle in an embedded Apache Felix. */
class LoggerBundleIT {

   private static final String FELIX_BUNDLES = "file:target/felix/bundle/org.apache.felix.";

   private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

   @Test
   void forwardsEachEntryOnceUntilStopped() throws Exception {
      PrintStream out = System.out;
      System.setOut(new PrintStream(printed, true));
      // Exporting com.bea.logging from the class path lets the packed bundle import
      // LoggingService, and the storage is wiped on first init so bundles from earlier runs are
      // not reinstalled.
      Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, "target/it-cache",
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
            Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.bea.logging"));
      try {
         framework.start();
         BundleContext context = framework.getBundleContext();
         Activator activator = new Activator();
         activator.stop(context);
         activator.start(context);
         activator.stop(context);
         activator.stop(context);

         Bundle log = context.installBundle(FELIX_BUNDLES + "log.jar");
         log.start();
         Bundle logger = context.installBundle("file:target/osgi-logger.jar");
         logger.start();
         Bundle shell = context.installBundle(FELIX_BUNDLES + "gogo.shell.jar");
         // Matches the prefix of a forwarded message (symbolic name, colon, id, colon), so only
         // this shell's events are counted.
         String shellEvent = shell.getSymbolicName() + ":" + shell.getBundleId() + ":BundleEvent ";
         await(shellEvent + "INSTALLED>");
         // The counts of 1 asserted below must still hold after the log bundle restarts here.
         log.stop();
         log.start();
         shell.uninstall();
         await(shellEvent + "UNINSTALLED>");
         logger.stop();
         context.installBundle(FELIX_BUNDLES + "gogo.runtime.jar");
         // The runtime bundle is installed after the logger stopped, so no line for it may appear,
         // and the pause gives any late delivery time to print.
         Thread.sleep(1000);

         String[] lines = printed.toString().split(System.lineSeparator());
         assertEquals(1, count(lines, shellEvent + "INSTALLED>"));
         assertEquals(1, count(lines, shellEvent + "UNINSTALLED>"));
         assertEquals(0, count(lines, "org.apache.felix.gogo.runtime:"));
      } finally {
         framework.stop();
         framework.waitForStop(10000);
         // Restoring System.out in finally keeps later tests printing to the console even when an
         // assertion fails.
         System.setOut(out);
      }
   }

   /**
    * Polls the shared buffer every 50 ms, at most 100 times (about 5 s), and returns quietly on
    * timeout, leaving the failure to the assertions.
    */
   private void await(String text) throws InterruptedException {
      for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
         Thread.sleep(50);
      }
   }

   private static long count(String[] lines, String text) {
      return java.util.Arrays.stream(lines).filter(line -> line.contains(text)).count();
   }
}
