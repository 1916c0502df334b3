/*
 * Streams progress updates for a single task to a bus client. A "monitorTask" request carries the
 * task id as its payload. handleRequest opens a response stream on the request's channel and hands
 * the task to the VapiTaskMonitor with fixed polling and timeout settings. Each task Info the
 * monitor reports is wrapped in an SddcTaskUpdate, marshalled and sent as one tick of that stream.
 * The stream is closed when monitoring ends.
 */
package com.vmware.vsphere.client.admin.sddc.link;

import com.vmware.bifrost.bridge.Request;
import com.vmware.bifrost.bus.BusTransaction;
import com.vmware.bifrost.bus.EventBus;
import com.vmware.cis.task.Info;
import com.vmware.vise.vim.messaging.BifrostRequestHandler;
import com.vmware.vise.vim.messaging.BifrostService;
import com.vmware.vise.vim.messaging.marshall.Marshaller;
import com.vmware.vise.vim.tasks.TaskMonitorSpec;
import com.vmware.vsphere.client.admin.sddc.link.spec.SddcTaskUpdate;
import com.vmware.vsphere.client.cis.tasks.VapiTaskMonitor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles bifrost requests for SDDC task updates
 * <p>
 * Requires the task id in the payload. Monitors the task and sends its
 * updates to the client.
 */
public class SddcBifrostSubscriptionService implements BifrostRequestHandler, BifrostService {
   private static final Log _logger = LogFactory.getLog(SddcBifrostSubscriptionService.class);

   public static final String SDDC_TASKS_PREFIX = "sddc-tasks.";

   public static final String MONITOR_TASK_REQUEST = "monitorTask";

   private final EventBus _eventBus;
   private final Marshaller _marshaller;
   /**
    * Both settings are in milliseconds: the task is polled every 2000 ms, and monitoring stops
    * with a TimeoutException after 300000 ms.
    */
   private static final long TASK_MONITOR_POLLING_INTERVAL = TimeUnit.SECONDS.toMillis(2);
   private static final long TASK_MONITOR_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
   private final VapiTaskMonitor _taskMonitor;

   public SddcBifrostSubscriptionService(final EventBus eventBus, final Marshaller marshaller,
                                         final VapiTaskMonitor taskMonitor) {
      _eventBus = eventBus;
      _marshaller = marshaller;
      _taskMonitor = taskMonitor;
   }

   @Override
   public void handleRequest(final String channel, final String clientId, final Request request) {

      // A request with any other name gets no response and opens no stream.
      if (MONITOR_TASK_REQUEST.equals(request.getRequest())) {
         // The payload's toString() is used as the task id, so a null payload throws a
         // NullPointerException before any stream is opened.
         String taskUid = (String) request.getPayload().toString();

         final TaskMonitorSpec spec = new TaskMonitorSpec();
         spec.intervalInMillis = TASK_MONITOR_POLLING_INTERVAL;
         spec.timeoutInMillis = TASK_MONITOR_TIMEOUT;

         // Every update for this request is sent on this one stream, as successive ticks.
         final BusTransaction transaction = _eventBus.respondStream(channel, null);
         try {
            _taskMonitor.monitorTask(taskUid, spec, new Consumer<Info>() {
               @Override
               public void accept(Info taskInfo) {
                  // The request id is copied into each update so the client can match the update
                  // to the request that started it.
                  SddcTaskUpdate taskUpdate = SddcTaskUpdate.newSddcTaskUpdate(request.getId(), taskInfo);
                  sendTaskUpdate(taskUpdate, transaction);
               }
            });
         } catch (TimeoutException ex) {
            _logger.error(ex);

            // Resolve the request with a timeout update, so the client is notified.
            SddcTaskUpdate taskUpdate = SddcTaskUpdate.newSddcTaskTimeoutUpdate(request.getId(), ex.getMessage());
            sendTaskUpdate(taskUpdate, transaction);
         } finally {
            // This runs whether monitorTask returns, times out or throws any other exception, so
            // the stream is closed on every path.
            transaction.unsubscribe();
         }
      }
   }

   private void sendTaskUpdate(SddcTaskUpdate taskUpdate, BusTransaction transaction) {
      try {
         transaction.tick(_marshaller.marshall(taskUpdate));
      } catch (IOException ex) {
         _logger.error(ex);
      }
   }

   @Override
   public void handleNewSubscription(String channel, String clientId) {
      // do nothing
   }

}
