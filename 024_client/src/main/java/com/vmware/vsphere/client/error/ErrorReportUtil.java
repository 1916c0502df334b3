package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.store.InvalidArgumentException;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General utilty methods for error report generation
 */
public class ErrorReportUtil {
   private static final Log _logger = LogFactory.getLog(ErrorReportUtil.class);

   /** Format for created time. ISO dates plus 24 hour system */
   private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

   /**
    * Format objects for display on the server
    *
    * @param value
    * @return
    */
   public static String formatForServer(Object value) {
      if (value == null) {
         return null;
      }

      // Calendar is turned into a Date so that both go through the same date branch below.
      if (value instanceof Calendar) {
         value = ((Calendar) value).getTime();
      }
      if (value instanceof Date) {
         // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
         // must not be shared across threads. The fixed pattern gives a 24-hour, zero-padded
         // result that does not depend on the locale.
         return new SimpleDateFormat(FORMAT_TIME).format(((Date) value));
      } else {
         return value.toString();
      }
   }

   /**
    * Format objects to display in an error report
    * @param value
    * @return
    */
   public static String formatForDisplay(Object value) {
      if (value == null) {
         return null;
      }

      if (value instanceof Calendar) {
         value = ((Calendar) value).getTime();
      }
      if (value instanceof Date) {
         // Display uses the default locale's date-time style, so the output is meant for reading,
         // not parsing. formatForServer is the variant with a stable pattern.
         return SimpleDateFormat.getDateTimeInstance().format(value);
      } else {
         return value.toString();
      }

   }

   /**
    * Encode a string to HTML
    * @param value
    * @return
    */
   public static String htmlEncode(String value) {
      if (value == null) {
         return null;
      }

      StringBuffer result = new StringBuffer();

      // A single pass over the input means an ampersand produced by an earlier replacement is
      // never encoded again.
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);

         if (c == '\"') {
            result.append("&quot;"); //$NON-NLS-1$
         } else if (c == '<') {
            result.append("&lt;"); //$NON-NLS-1$
         } else if (c == '>') {
            result.append("&gt;"); //$NON-NLS-1$
         } else if (c == '&') {
            result.append("&amp;"); //$NON-NLS-1$
         } else if (c > 0x7f || c == '\'') {
            result.append("&#" + ((int) c) + ';'); //$NON-NLS-1$
         } else {
            result.append(c);
         }
      }

      return result.toString();

   }

   /**
    * URL-encode a string using UTF-8
    * @param value
    * @return
    */
   public static String urlEncode(String value) {
      try {
         return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
      } catch (UnsupportedEncodingException e) {
         // Every JVM must support UTF-8, so this branch is not expected to run. It is rethrown
         // unchecked so callers need no checked exception.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Get the vCService object.
    *
    * @param target the target whose data we want.
    * @return the vc service object
    */
   public static VcService getService(String target) {
      VcService service = VimSessionUtil.getService(target);
      // A missing session is reported as an ApplicationException with the localized
      // connection-failed text, never as a null return.
      if (service == null) {
         throw new ApplicationException(
               I18nUtil.text("ErrorMessages.connectionFailed")); //$NON-NLS-1$
      }

      return service;
   }

   /**
    * Retrieve the event specified by the event chain ID. Under normal
    * circumstances, this method only returns the original event from theVC
    * Event table. If the original event is not found, null is returned.
    *
    * @param service the vc service
    * @param eventChainId The event chain ID.
    * @return The original event. Return null if the original event is not
    *         found.
    * @throws Exception
    */
   public static Event getEvent(VcService service, int eventChainId) throws Exception {

      // Chain IDs of zero or below count as absent, and no collector is created for them.
      if (eventChainId <= 0) {
         return null;
      }

      EventManager eventMgr = ManagedObjectUtil.getManagedObject(service
            .getServiceInstanceContent().getEventManager());

      EventFilterSpec spec = new EventFilterSpec();
      spec.eventChainId = eventChainId;

      // Search the event table for entry with this event chain ID
      EventHistoryCollector collector = ManagedObjectUtil.getManagedObject(eventMgr
            .createCollector(spec));

      try {
         // Only the first match is read.
         Event[] results = collector.readNext(1);

         if (results == null) {
            return null;
         }
         if (results.length > 0) {
            return results[0];
         }
      } catch (Exception e) {
         _logger.debug(e);
         return null;
      } finally {
         if (collector != null) {
            collector.remove();
         }
      }
      return null;
   }

   /**
    * Retrieve the task specified by taskKey. Under normal circumstances, this
    * method only returns the original task from the VC Task table. If the
    * original task is not found, null is returned.
    *
    * @param service the vc serv
    * @param taskKey The task key of the the task.
    * @param eventChainId The event chain ID of the task.
    * @param parentTaskKey The key of the parent task
    * @return The original task. Return null if the original task is not found.
    * @throws Exception
    */
   public static TaskInfo getTaskInfo(VcService service, String taskKey, int eventChainId,
         String parentTaskKey) throws Exception {
      // Only keys starting with "task-" are looked up. Any other key, including null or empty,
      // returns null without contacting the server.
      if (StringUtil.isNullOrEmpty(taskKey) || !taskKey.startsWith("task-")) { //$NON-NLS-1$
         return null;
      }

      // At least one filter criterion is required. A valid task key alone is rejected.
      if ((eventChainId <= 0) && StringUtil.isNullOrEmpty(parentTaskKey)) {
         throw new InvalidArgumentException("eventChainId or parentTaskId is required"); //$NON-NLS-1$
      }

      TaskManager taskMgr = ManagedObjectUtil.getManagedObject(service
            .getServiceInstanceContent().getTaskManager());

      TaskFilterSpec spec = new TaskFilterSpec();
      spec.eventChainId = (eventChainId > 0) ? new int[] { eventChainId } : null;

      // A one-element array restricts the search to children of that parent. An empty array leaves
      // the parent unrestricted.
      if (!StringUtil.isNullOrEmpty(parentTaskKey)) {
         spec.parentTaskKey = new String[] { parentTaskKey };
      } else {
         // Otherwise we match all tasks regardless of their parent state.
         spec.parentTaskKey = new String[0];
      }

      // Search the task table for entries with this event chain ID or parent
      // task key
      TaskHistoryCollector collector = ManagedObjectUtil.getManagedObject(taskMgr
            .createCollector(spec));

      try {
         // Read up to 10 tasks and look for the one with the given key
         TaskInfo[] results = collector.readNext(10);

         if (results == null) {
            return null;
         }

         for (TaskInfo taskInfo : results) {
            if (taskInfo.key.equals(taskKey)) {
               return taskInfo;
            }
         }
      } catch (Exception e) {
         _logger.debug(e);
         return null;
      } finally {
         collector.remove();
      }

      return null;
   }

   /**
    * Create a new KeyAnyValue object
    *
    * @param key
    * @param value
    * @return
    */
   public static KeyAnyValue newKeyValue(String key, Object value) {

      KeyAnyValue kv = new KeyAnyValueImpl();

      kv.setKey(key);
      kv.setValue(value);

      return kv;

   }

}
