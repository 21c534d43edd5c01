/*
 * Listens for OSGi log entries and writes each one as a single line to the server's LoggingService
 * under a fixed subsystem name. The logged method maps the OSGi level to a numeric severity. It
 * then joins the bundle identifier, the message and, when present, the service reference's
 * properties with colons, using the static helpers for each part. Any exception is passed on
 * separately. The LoggingService instance is fetched once at construction and reused for every
 * entry.
 */
package com.oracle.weblogic.osgi.logger.internal;

import com.bea.logging.LoggingService;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

public class WebLogicLogger implements LogListener
{
   private static final String OSGI_SUBSYSTEM = "OSGiForApps";
   private static final String SEP = ":";

   private final LoggingService loggingService;

   public WebLogicLogger()
   {
      loggingService = LoggingService.getInstance();
   }

   private static String getBundleIdentifier(final Bundle bundle)
   {
      if (bundle == null)
      {
         // A null bundle yields just the separator, so the line starts with "::" followed by the
         // message.
         return SEP;
      }
      else
      {
         String bsn = bundle.getSymbolicName();
         // Example: symbolic name org.foo with id 12 gives "org.foo:12", and a null name gives
         // ":12".
         return (bsn == null ? "" : bsn) + SEP + bundle.getBundleId();
      }
   }

   private static String arrayToString(String[] array)
   {
      if ((array != null) && (array.length > 0))
      {
         // One element prints bare, while more are wrapped in braces with a comma after each, the
         // last included, so {a, b} gives "{a,b,}".
         if (array.length == 1)
         {
            return "" + array[0];
         }
         StringBuffer sb = new StringBuffer();
         sb.append("{");
         for (Object thing: array)
         {
            sb.append(thing + ",");
         }
         sb.append("}");
         return sb.toString();
      }
      else
      {
         return "";
      }
   }

   private static String serviceRefString(final ServiceReference sref)
   {
      StringBuffer sb = new StringBuffer();
      String[] keys = sref.getPropertyKeys();
      // Null keys are treated as none, so the result is an empty string.
      if (keys == null)
      {
         keys = new String[0];
      }
      boolean first = true;
      for (String key : keys)
      {
         Object rawVal = sref.getProperty(key);
         if (first)
         {
            first = false;
            sb.append(key + "=");
         }
         else
         {
            sb.append("," + key + "=");
         }
         // String arrays such as objectClass go through arrayToString; other values use
         // concatenation, so a null value prints "null".
         if (rawVal instanceof String[])
         {
            sb.append(arrayToString((String[]) rawVal));
         }
         else
         {
            sb.append("" + rawVal);
         }
      }
      return sb.toString();
   }

   @Override
   public void logged(LogEntry event)
   {
      int webLogicLevel;
      // Map OSGi log levels to WebLogic severities
      switch (event.getLevel())
      {
         case LogService.LOG_ERROR:
         {
            webLogicLevel = 8;
            break;
         }
         case LogService.LOG_WARNING:
         {
            webLogicLevel = 16;
            break;
         }
         case LogService.LOG_INFO:
         {
            webLogicLevel = 64;
            break;
         }
         case LogService.LOG_DEBUG:
         {
            webLogicLevel = 128;
            break;
         }
         // Unrecognised levels get the same severity as errors.
         default:
         {
            webLogicLevel = 8;
            break;
         }
      }
      // Example: bundle org.foo with id 12 and message "started", with no reference or exception,
      // gives "org.foo:12:started".
      StringBuffer sb = new StringBuffer();
      // Pluck out the bundle
      sb.append(getBundleIdentifier(event.getBundle()));
      // Add the message
      sb.append(SEP + event.getMessage());
      // If we have a service reference we add it
      ServiceReference ref = event.getServiceReference();
      if (ref != null)
      {
         sb.append(SEP + serviceRefString(ref));
      }
      // Next lets check for an exception
      Throwable th = event.getException();
      // The throwable goes to the four-argument log call rather than into the text.
      if (th != null)
      {
         loggingService.log(OSGI_SUBSYSTEM, webLogicLevel, sb.toString(), th);
      }
      else
      {
         loggingService.log(OSGI_SUBSYSTEM, webLogicLevel, sb.toString());
      }
   }
}
