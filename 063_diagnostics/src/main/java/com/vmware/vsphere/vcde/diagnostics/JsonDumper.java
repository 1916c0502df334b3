package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Timer task that will call the configured the DiagnosticsValueProvider
 * instance at a user defined period and log the results via the structured
 * logger at TRACE level. It listens for the spring initialization event to start
 * the timer, if this event is not delivered the timer will not be initialized
 *
 */
public class JsonDumper implements ApplicationListener<ContextRefreshedEvent> {

   /** The Constant logger. **/
   private final Logger logger = LoggerHelper.getLogger(JsonDumper.class.getName());

   /** The Constant dateFormat. **/
   private final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

   /** The default interval is created equal to 30 minutes. **/
   private static final int DEFAULT_INTERVAL = 1800;

   /** The start delay time is created equal to 10 minutes. **/
   private static final int START_DELAY = 600;

   /** The dump interval is used to assign the dump interval. **/
   private int dumpInterval = DEFAULT_INTERVAL;

   /** The dump delay is used to assign the dump delay. **/
   private int dumpDelay = START_DELAY;

   /** The logger the JSON samples are written to. **/
   private final Logger samplerLogger = LoggerHelper.getLogger(Sampler.class);

   /** The generation is used to assign the json dump generation. **/
   private int generation = 0;

   /** The lock is used to assign the object to synchronize. **/
   private static final Object lock = new Object();

   /** The configuration service. **/
   @Autowired
   private ConfigurationService configurationService;

   /** The timer scheduled by the first delivered refresh event. **/
   private Timer jsonDumpTimer;

   /**
    * The Class Sampler extends TimerTask is used to run a new task
    */
   class Sampler extends TimerTask {

      /**
       * This method is used to run the new task
       *
       * @see java.util.TimerTask#run()
       */
      @Override
      public void run() {
         // Checked on every tick, so turning TRACE on at runtime starts output without
         // rescheduling the timer.
         if (!samplerLogger.isTraceEnabled()) {
            logger.info("JSON diagnostics logger is not enabled");
            return; // No logging enabled
         }

         DiagnosticsValueCollector valueCollector = DiagnosticsValueCollector.getInstance();
         JSONObject sample = valueCollector.getDiagnosticValuesAsJson();

         try {
             // Human readable time
             synchronized (lock) {
                // SimpleDateFormat keeps mutable state, so the lock serialises calls to format.
                sample.put("timestamp", dateFormat.format(Calendar.getInstance().getTime()));
             }

             // Generation ID to help diff individual samples
             // Assume if generation rolls round and aligns with time it is close enough
             // and minimal diff between data points will cause little issues
             sample.put("generation", generation);

             // Format gives markup also and is a lot longer
             String output = sample.toString(4);

             // Remove any {} designated in keys or values to prevent MessageFormat error
             output = output.replaceAll("\\{", "'{'").replaceAll("\\}", "'}'");

             // The trailing comma lets consecutive samples be joined into one JSON array.
             samplerLogger.trace(output+",");
             // Incremented only after a successful write, so a sample that fails to serialise does
             // not consume a generation number.
             generation++;
         } catch (JSONException e) {
             logger.error(e, "Failed to output JSON");
         }
      }
   }

   /**
    * start a timer when configured time expires when spring context refresh event delivered.
    * This will reduce startup overhead during the initialization phase
    *
    * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
    */
   @Override
   public synchronized void onApplicationEvent(final ContextRefreshedEvent event) {
      if (jsonDumpTimer != null) {
         return;
      }
      // A daemon thread, so the timer does not keep the JVM alive. Only the first delivered event
      // creates and schedules the timer.
      jsonDumpTimer = new Timer("diagnostic-json-timer", true);

      // Interval is in seconds and defaults to 1800 (30 minutes). The start delay is not read from
      // configuration and stays 600 seconds.
      this.dumpInterval = this.configurationService.getInt("diagnostics.jmxDump.interval",
            DEFAULT_INTERVAL);

      logger.info("Dumping JSON Diagnostics every {0}s with {1}s initial delay", this.dumpInterval, this.dumpDelay);
      // Seconds become milliseconds in int arithmetic: 600 gives 600000 ms. Values above 2147483
      // seconds overflow.
      jsonDumpTimer.schedule(new Sampler(), dumpDelay * 1000, dumpInterval * 1000);
   }
}
