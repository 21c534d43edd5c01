/*
 * Connects OSGi logging to the server log: start opens a service tracker filtered to
 * LogReaderService registrations, and for each reader the tracker reports, the customizer gets the
 * service and the activator adds a new WebLogicLogger listener to it. The tracker field is the
 * only state, and stop closes and clears it. Modified and removed events are ignored.
 */
package com.oracle.weblogic.osgi.logger.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This is the main activator driving logging for the runtime.
 */
public class Activator implements BundleActivator {

   /**
    * Matches any registration whose objectClass values include the LogReaderService interface
    * name.
    */
   private static final String FILTER_STRING = "(objectClass=" + LogReaderService.class.getName() + ")";

   private ServiceTracker<LogReaderService,Object> tracker;

   @Override
   public void start(BundleContext context) throws Exception {
      LoggingCustomizer customizer = new LoggingCustomizer(this, context);
      Filter osgiFilter = context.createFilter(FILTER_STRING);
      tracker = new ServiceTracker<LogReaderService, Object>(context, osgiFilter, customizer);
      // The tracker hands every reader, registered before the start or later, to addingService.
      tracker.open();
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // The null check covers stop running after a start that failed before the tracker was
      // assigned, or running twice.
      if (tracker != null) {
         tracker.close();
         tracker = null;
      }
   }

   private void attachLogger(LogReaderService lrs) {
      if (lrs != null) {
         lrs.addLogListener(new WebLogicLogger());
      }
   }

   private static class LoggingCustomizer implements ServiceTrackerCustomizer<LogReaderService,Object> {
      private final Activator parent;
      private final BundleContext context;

      private LoggingCustomizer(Activator parent, BundleContext context) {
         this.parent = parent;
         this.context = context;
      }

      @Override
      public synchronized Object addingService(ServiceReference<LogReaderService> reference) {
         LogReaderService reader = context.getService(reference);
         if (reader != null) {
            parent.attachLogger(reader);
         }
         // Returning null tells the tracker not to track this reference, so modifiedService and
         // removedService are not called for it.
         return null;
      }

      @Override
      public void modifiedService(ServiceReference<LogReaderService> reference, Object service) {
         // Nothing
      }

      @Override
      public void removedService(ServiceReference<LogReaderService> reference, Object service) {
         // Nothing
      }
   }
}
