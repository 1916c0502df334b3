package com.vmware.vsphere.client.cis.tasks;

import com.vmware.cis.Tasks;
import com.vmware.cis.task.Info;
import com.vmware.cis.task.Status;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.vim.tasks.TaskMonitorSpec;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Monitors vAPI long running operations by polling the Tasks service until the operation is
 * completed or until a timeout is expired. Notifies the provided callback consumer in every
 * interval in order to inform the client of some internal task info.
 * </p>
 *
 */
public class VapiTaskMonitor {
   private static final Log _logger = LogFactory.getLog(VapiTaskMonitor.class);
   private final Tasks _taskService;

   /**
    * Creates new VapiTaskMonitor
    *
    * @param taskService
    *           the vAPI Tasks service to use for task polling
    */
   public VapiTaskMonitor(final Tasks taskService) {
      _taskService = taskService;
   }

   /**
    * Monitors CIS task by polling the Tasks service until the operation is
    * completed or until timeout expired.
    * <p>
    * Notifies the progress update handler during the task polling.
    * </p>
    *
    * @param taskUid the task ID of the task that is to be monitored
    * @param spec the TaskMonitorSpec describing the monitoring spec parameters
    * @param progressUpdateHandler {@link Consumer<Info>} that will be
    *                using for notifying for an update
    * @throws TimeoutException thrown if waiting the task completion is ended because of a timeout
    */
   public void monitorTask(String taskUid,
                           TaskMonitorSpec spec,
                           Consumer<Info> progressUpdateHandler)
         throws TimeoutException {

      Validate.notEmpty(taskUid);
      Objects.requireNonNull(spec);
      Objects.requireNonNull(progressUpdateHandler);

      monitorTaskCompletion(taskUid, spec, progressUpdateHandler);
   }

   private InvocationConfig getInvocationConfig() {
      SsoDomain localDomain = SsoDomainHelper.getLocal();
      return VapiUtil.newInvocationConfig(localDomain);
   }

   /**
    * Polls at least once. Each pass fetches the task and reports it. Only if the task is still
    * running does it check the timeout and sleep.
    */
   private void monitorTaskCompletion(
                  String taskUid,
                  TaskMonitorSpec spec,
                  Consumer<Info> progressUpdateHandler) throws TimeoutException {
      boolean taskCompleted = false;

      final long timeoutBaseline = currentTime();
      while (!taskCompleted) {
         // A new invocation config, bound to the local SSO domain, is built for every poll.
         final Info taskInfo = _taskService.get(taskUid, null, getInvocationConfig());
         taskCompleted = isTaskCompleted(taskInfo);

         if (progressUpdateHandler != null) {
            // A failing handler is logged and swallowed, so one bad update never stops polling.
            try {
               progressUpdateHandler.accept(taskInfo);
            } catch (Exception ex) {
               _logger.error(ex);
            }
         }

         if (!taskCompleted) {
            // The timeout is checked before sleeping, so the last poll can land past the limit.
            // With timeout 1000 and interval 500, polls run at 0, 500, 1000 and 1500. At 1000 the
            // elapsed time is not over the limit, so only a task still running at 1500 throws.
            checkTimeout(timeoutBaseline, spec.timeoutInMillis);
            BlockingUtil.sleep(spec.intervalInMillis);
         }
      }
   }

   /**
    * A null info counts as done and ends the loop. Otherwise only SUCCEEDED or FAILED count, and a
    * null status keeps polling.
    */
   private static boolean isTaskCompleted(Info taskInfo) {
      return taskInfo == null || taskInfo.getStatus() != null
            && EnumSet.of(Status.Values.SUCCEEDED,
                  Status.Values.FAILED)
                  .contains(taskInfo.getStatus().getEnumValue());
   }

   private static void checkTimeout(long baseline, long timeoutMs)
         throws TimeoutException {
      // A negative timeout turns the check off, and polling runs until completion.
      if (timeoutMs < 0) {
         return;
      }

      long passedMs = currentTime() - baseline;
      if (passedMs > timeoutMs) {
         throw new TimeoutException(Util
               .getLocalizedString("cis.tasks.timeoutError"));
      }
   }

   /**
    * Wall-clock time, so a system clock change shifts the measured elapsed time.
    */
   static long currentTime() {
      return System.currentTimeMillis();
   }
}
