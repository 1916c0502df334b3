package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.impl.vmodl.MethodNameImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.action.MethodActionArgument;
import com.vmware.vim.binding.vim.scheduler.AfterStartupTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.DailyTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.HourlyTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.MonthlyByDayTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.OnceTaskScheduler;
import com.vmware.vim.binding.vim.scheduler.ScheduledTask;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskManager;
import com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec;
import com.vmware.vim.binding.vim.scheduler.TaskScheduler;
import com.vmware.vim.binding.vim.scheduler.WeeklyTaskScheduler;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.core.model.scheduler.AfterStartupScheduler;
import com.vmware.vise.core.model.scheduler.DailyScheduler;
import com.vmware.vise.core.model.scheduler.DayOfWeek;
import com.vmware.vise.core.model.scheduler.HourlyScheduler;
import com.vmware.vise.core.model.scheduler.MonthlyByDayScheduler;
import com.vmware.vise.core.model.scheduler.MonthlyByWeekdayScheduler;
import com.vmware.vise.core.model.scheduler.OnceScheduler;
import com.vmware.vise.core.model.scheduler.Scheduler;
import com.vmware.vise.core.model.scheduler.WeekOfMonth;
import com.vmware.vise.core.model.scheduler.WeeklyScheduler;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.TypeUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;

/**
 * Helper utility class for converting, creating and updating scheduled tasks.
 *
 */
public class SchedulingUtil {

   private static final String RESOURCE_BUNDLE_NAME = "servercommon";

   /**
    * Converts server task state to platform {@link TaskState}
    *
    * @param state executionState provided from server side
    * @return {@link TaskState} enum value
    */
   public static TaskState toExecutionState(TaskInfo.State state) {
      // A null state throws NullPointerException here, because equals is called on the argument.
      if (state.equals(TaskInfo.State.running)) {
         return TaskState.RUNNING;
      } else if (state.equals(TaskInfo.State.error)) {
         return TaskState.ERROR;
      } else if (state.equals(TaskInfo.State.queued)) {
         return TaskState.QUEUED;
      }
      // Any state other than running, error or queued is reported as SUCCESS, so a new server
      // state would silently count as success.
      return TaskState.SUCCESS;
   }

   /**
    * Converts VC scheduler to platform {@link com.vmware.vise.core.model.scheduler.Scheduler}
    *
    * @param taskScheduler task schedule provided by server
    * @return {@link com.vmware.vise.core.model.scheduler.Scheduler} object
    */
   public static Scheduler toPlatformScheduler(TaskScheduler taskScheduler) {
      // Stays null when no branch below matches, and that null is what the method returns.
      Scheduler scheduler = null;

      if (TypeUtil.isOfType(taskScheduler, AfterStartupTaskScheduler.class)) {
         AfterStartupTaskScheduler afterStartup = (AfterStartupTaskScheduler)taskScheduler;
         AfterStartupScheduler ret = new AfterStartupScheduler();
         ret.minute = afterStartup.minute;
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, OnceTaskScheduler.class)) {
         OnceTaskScheduler once = (OnceTaskScheduler)taskScheduler;
         OnceScheduler ret = new OnceScheduler();
         // Only the instant of the Calendar is kept; its time zone is dropped. A null runAt stays
         // null instead of failing.
         ret.runAt = (once.runAt != null) ? once.runAt.getTime() : null;
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, HourlyTaskScheduler.class)) {
         HourlyTaskScheduler hourly = (HourlyTaskScheduler)taskScheduler;
         HourlyScheduler ret = new HourlyScheduler();
         ret.interval = hourly.interval;
         ret.minute = hourly.minute;
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, MonthlyByDayTaskScheduler.class)) {
         MonthlyByDayTaskScheduler monthlyByDay = (MonthlyByDayTaskScheduler)taskScheduler;
         MonthlyByDayScheduler ret = new MonthlyByDayScheduler();
         ret.interval = monthlyByDay.interval;
         ret.hour = monthlyByDay.hour;
         ret.minute = monthlyByDay.minute;
         ret.day = monthlyByDay.day;
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, MonthlyByWeekdayTaskScheduler.class)) {
         MonthlyByWeekdayTaskScheduler monthlyByWDay = (MonthlyByWeekdayTaskScheduler)taskScheduler;
         MonthlyByWeekdayScheduler ret = new MonthlyByWeekdayScheduler();
         ret.interval = monthlyByWDay.interval;
         ret.hour = monthlyByWDay.hour;
         ret.minute = monthlyByWDay.minute;
         ret.offset = toPlatformWeekOfMonth(monthlyByWDay.offset);
         ret.weekday = toPlatformDayOfWeek(monthlyByWDay.weekday);
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, WeeklyTaskScheduler.class)) {
         WeeklyTaskScheduler weekly = (WeeklyTaskScheduler)taskScheduler;
         WeeklyScheduler ret = new WeeklyScheduler();
         ret.interval = weekly.interval;
         ret.hour = weekly.hour;
         ret.minute = weekly.minute;
         ret.monday = weekly.monday;
         ret.tuesday = weekly.tuesday;
         ret.wednesday = weekly.wednesday;
         ret.thursday = weekly.thursday;
         ret.friday = weekly.friday;
         ret.saturday = weekly.saturday;
         ret.sunday = weekly.sunday;
         scheduler = ret;
      } else if (TypeUtil.isOfType(taskScheduler, DailyTaskScheduler.class)) {
         DailyTaskScheduler daily = (DailyTaskScheduler)taskScheduler;
         DailyScheduler ret = new DailyScheduler();
         ret.interval = daily.interval;
         ret.hour = daily.hour;
         ret.minute = daily.minute;
         scheduler = ret;
      }

      // Active and expire times are copied only for a recognised scheduler type, so an unknown
      // type yields null rather than a bare base object.
      if(scheduler != null) {
         scheduler.activeTime = (taskScheduler.activeTime != null) ? taskScheduler.activeTime.getTime() : null;
         scheduler.expireTime = (taskScheduler.expireTime != null) ? taskScheduler.expireTime.getTime() : null;
      }
      // Callers must handle null, which means the server scheduler type had no platform
      // equivalent.
      return scheduler;
   }

   /**
    * Converts VC {@link WeekOfMonth} enum value to platform {@link WeekOfMonth}
    *
    * @param weekOfMonth weekOfMonth value
    * @return {@link WeekOfMonth} enum value
    */
   public static WeekOfMonth toPlatformWeekOfMonth(
         com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.WeekOfMonth weekOfMonth) {
      // Switching on a null enum throws NullPointerException, so the offset must be set before
      // converting.
      switch (weekOfMonth) {
         case first:
            return WeekOfMonth.first;
         case second:
            return WeekOfMonth.second;
         case third:
            return WeekOfMonth.third;
         case fourth:
            return WeekOfMonth.fourth;
         case last:
            return WeekOfMonth.last;
         // Reached only by a constant not listed above; such a value is mapped to first rather
         // than rejected.
         default:
            return WeekOfMonth.first;
      }
   }

   /**
    * Converts VC {@link DayOfWeek} enum value to platform {@link DayOfWeek}
    *
    * @param dayOfWeek dayOfWeek value
    * @return {@link DayOfWeek} enum value
    */
   public static DayOfWeek toPlatformDayOfWeek(
         com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.DayOfWeek dayOfWeek) {
      // A null weekday throws NullPointerException here.
      switch (dayOfWeek) {
         case monday:
            return DayOfWeek.monday;
         case tuesday:
            return DayOfWeek.tuesday;
         case wednesday:
            return DayOfWeek.wednesday;
         case thursday:
            return DayOfWeek.thursday;
         case friday:
            return DayOfWeek.friday;
         case saturday:
            return DayOfWeek.saturday;
         case sunday:
            return DayOfWeek.sunday;
         // An unlisted constant falls back to monday rather than failing.
         default:
            return DayOfWeek.monday;
      }
   }

   /**
    * Converts plugin scheduler to VC
    * {@link com.vmware.vim.binding.vim.scheduler.TaskScheduler}
    *
    * @param scheduler {@link com.vmware.vise.core.model.scheduler.Scheduler}
    * @return {@link TaskScheduler} instance
    */
   public static TaskScheduler toVcScheduler(Scheduler scheduler) {
      // Stays null for a scheduler type not handled below, and null is returned.
      TaskScheduler back = null;

      if (TypeUtil.isOfType(scheduler, AfterStartupScheduler.class)) {
         AfterStartupScheduler afterStartup = (AfterStartupScheduler)scheduler;
         AfterStartupTaskScheduler ret = new AfterStartupTaskScheduler();
         ret.minute = afterStartup.minute;
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, OnceScheduler.class)) {
         OnceScheduler once = (OnceScheduler)scheduler;
         OnceTaskScheduler ret = new OnceTaskScheduler();
         // A null runAt leaves the VC field unset rather than creating a Calendar for the current
         // time.
         if (once.runAt != null) {
            // Calendar.getInstance uses the JVM default time zone and locale; setTime then fixes
            // the instant, so the moment sent matches the Date.
            ret.runAt = Calendar.getInstance();
            ret.runAt.setTime(once.runAt);
         }
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, HourlyScheduler.class)) {
         HourlyScheduler hourly = (HourlyScheduler)scheduler;
         HourlyTaskScheduler ret = new HourlyTaskScheduler();
         ret.interval = hourly.interval;
         ret.minute = hourly.minute;
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, MonthlyByDayScheduler.class)) {
         MonthlyByDayScheduler monthlyByDay = (MonthlyByDayScheduler)scheduler;
         MonthlyByDayTaskScheduler ret = new MonthlyByDayTaskScheduler();
         ret.interval = monthlyByDay.interval;
         ret.hour = monthlyByDay.hour;
         ret.minute = monthlyByDay.minute;
         ret.day = monthlyByDay.day;
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, MonthlyByWeekdayScheduler.class)) {
         MonthlyByWeekdayScheduler monthlyByWDay = (MonthlyByWeekdayScheduler)scheduler;
         MonthlyByWeekdayTaskScheduler ret = new MonthlyByWeekdayTaskScheduler();
         ret.interval = monthlyByWDay.interval;
         ret.hour = monthlyByWDay.hour;
         ret.minute = monthlyByWDay.minute;
         ret.offset = toVcWeekOfMonth(monthlyByWDay.offset);
         ret.weekday = toVcDayOfWeek(monthlyByWDay.weekday);
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, WeeklyScheduler.class)) {
         WeeklyScheduler weekly = (WeeklyScheduler)scheduler;
         WeeklyTaskScheduler ret = new WeeklyTaskScheduler();
         ret.interval = weekly.interval;
         ret.hour = weekly.hour;
         ret.minute = weekly.minute;
         ret.monday = weekly.monday;
         ret.tuesday = weekly.tuesday;
         ret.wednesday = weekly.wednesday;
         ret.thursday = weekly.thursday;
         ret.friday = weekly.friday;
         ret.saturday = weekly.saturday;
         ret.sunday = weekly.sunday;
         back = ret;
      } else if (TypeUtil.isOfType(scheduler, DailyScheduler.class)) {
         DailyScheduler daily = (DailyScheduler)scheduler;
         DailyTaskScheduler ret = new DailyTaskScheduler();
         ret.interval = daily.interval;
         ret.hour = daily.hour;
         ret.minute = daily.minute;
         back = ret;
      }
      // The shared time window is copied only after a concrete type was built. Each non-null Date
      // gets its own new Calendar.
      if (back != null) {
         if (scheduler.activeTime != null) {
            back.activeTime = Calendar.getInstance();
            back.activeTime.setTime(scheduler.activeTime);
         }
         if (scheduler.expireTime != null) {
            back.expireTime = Calendar.getInstance();
            back.expireTime.setTime(scheduler.expireTime);
         }
      }

      // Null here means the platform scheduler type is not one of the seven handled above.
      return back;
   }

   /**
    * Converts platform {@link WeekOfMonth} enum value to VC {@link WeekOfMonth}
    *
    * @param weekOfMonth platform weekOfMonth value
    * @return {@link com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.WeekOfMonth}
    *         enum value
    */
   public static com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.WeekOfMonth
         toVcWeekOfMonth(WeekOfMonth weekOfMonth) {
      // A null week-of-month throws NullPointerException.
      switch (weekOfMonth) {
         case first:
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.first;
         case second:
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.second;
         case third:
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.third;
         case fourth:
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.fourth;
         case last:
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.last;
         default:
            // Fallback for a constant not listed above; it maps to first without any error.
            return MonthlyByWeekdayTaskScheduler.WeekOfMonth.first;
      }
   }

   /**
    * Converts platform {@link DayOfWeek} enum value to VC {@link DayOfWeek}
    *
    * @param dayOfWeek platform dayOfWeek value
    * @return {@link com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.DayOfWeek}
    *         enum value
    */
   public static com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.DayOfWeek
         toVcDayOfWeek(DayOfWeek dayOfWeek) {
      // A null day throws NullPointerException.
      switch (dayOfWeek) {
         case monday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.monday;
         case tuesday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.tuesday;
         case wednesday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.wednesday;
         case thursday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.thursday;
         case friday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.friday;
         case saturday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.saturday;
         case sunday:
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.sunday;
         default:
            // Fallback for an unlisted constant; it maps to monday.
            return MonthlyByWeekdayTaskScheduler.DayOfWeek.monday;
      }
   }

   /**
    * Creates a new ScheduledTaskSpec instance to used to represent a vSphere scheduled task.
    *
    * @param scheduleSpec platform scheduled task specification.
    * @return {@link ScheduledTaskSpec} instance
    */
   public static ScheduledTaskSpec newVcScheduledTaskSpec(com.vmware.vise.core.model.scheduling.ScheduledTaskSpec scheduleSpec) {
      ScheduledTaskSpec vcTaskSpec = new ScheduledTaskSpec();

      // The name is escaped before it is sent, so the stored name can differ from the one the user
      // typed.
      vcTaskSpec.name = MixedUtil.escapeVimEntityNameSpecialChars(scheduleSpec.name);
      vcTaskSpec.enabled = scheduleSpec.enabled;
      vcTaskSpec.notification = scheduleSpec.notification;
      // A null description is sent as an empty string.
      vcTaskSpec.description = scheduleSpec.description != null ? scheduleSpec.description : "";
      // The recurrence must be a Scheduler or this cast throws ClassCastException. If its type is
      // not handled, the spec gets a null scheduler.
      vcTaskSpec.scheduler = toVcScheduler((Scheduler) scheduleSpec.recurrence);

      return vcTaskSpec;
  }

  /**
   * Creates the MethodAction that is used in the ScheduledTaskSpec for a scheduled task.
   *
   * @param methodName the name of the method
   * @param args       the arguments of the method
   * @return a newly constructed and configured MethodAction instance for the schedule task spec
   */
  public static MethodAction newMethodAction(String methodName, Object ... args) {
     MethodAction retVal = new MethodAction();
     retVal.setName(new MethodNameImpl(methodName));

     // With null or empty args the argument field is left unset, not set to an empty array.
     if (args != null && args.length != 0) {
        MethodActionArgument[] arguments = new MethodActionArgument[args.length];
        for (int i = 0; i < args.length; i++) {
           // Arguments keep the order of args, and each value is wrapped in its own
           // MethodActionArgument.
           arguments[i] = new MethodActionArgument(args[i]);
        }
        retVal.setArgument(arguments);
     }

     return retVal;
  }

  /**
   * Creates a scheduled task on vsphere entity.
   *
   * @param dataService data service
   * @param entity vsphere entity
   * @param spec scheduled task specification
   * @return vsphere task managed object reference
   * @throws Exception
   */
  public static ManagedObjectReference createVcScheduledTask(DataService dataService,
        ManagedObjectReference entity, ScheduledTaskSpec spec) throws Exception {
     // The manager is taken from the server that owns the entity, so the task is created on that
     // entity's vCenter.
     ScheduledTaskManager taskManager = getScheduledTaskManager(entity);

     ManagedObjectReference retVal = taskManager.create(entity, spec);

     // This blocks until the new task's info property can be found through the data service. A
     // caller that queries straight after creation will then see the task.
     QueryUtil.waitUntilSearchable(dataService, retVal, new String[]{"info"});

     return retVal;
  }

  /**
   * Creates a scheduled task for given vsphere entity.
   *
   * @param dataService data service
   * @param entity vsphere entity
   * @param spec scheduled task specification
   * @return vsphere task managed object reference
   * @throws Exception
   */
  public static ManagedObjectReference createVcScheduledTaskForObject(DataService dataService,
        ManagedObjectReference entity, ScheduledTaskSpec spec) throws Exception {
     ScheduledTaskManager taskManager = getScheduledTaskManager(entity);
     // This uses createObjectScheduledTask where createVcScheduledTask uses create; otherwise the
     // two methods match.
     ManagedObjectReference retVal = taskManager.createObjectScheduledTask(entity, spec);
     QueryUtil.waitUntilSearchable(dataService, retVal, new String[]{"info"});
     return retVal;
  }

  private static ScheduledTaskManager getScheduledTaskManager(ManagedObjectReference entity)
        throws Exception {
     // The entity's server GUID chooses the session; the entity must carry a GUID that maps to a
     // known service.
     VcService vcService = VimSessionUtil.getService(entity.getServerGuid());
     ManagedObjectReference moref =
           vcService.getServiceInstance().getContent().scheduledTaskManager;

     return (ScheduledTaskManager)ManagedObjectUtil.getManagedObject(moref);
  }

  /**
   * The format is filled lazily by formatTaskNameForBatch and kept for the life of the class, so
   * later bundle changes are not picked up.
   */
  private static String taskNameForBatchFormat;

  /**
   * This method will postfix task name with its index in batch.
   *
   * @param taskName task name
   * @param currIndex index of the task in batch
   * @param totalCount total count of the tasks in the batch
   * @return given task name if {@param currIndex} is negative or {@param totalCount} is not greater than 1
   *      else task's name formatted together with its 1-based index in batch
   */
  public static String formatTaskNameForBatch(String taskName, int currIndex, int totalCount) {
     // A single task, or a negative index, keeps the plain name. For example, index 2 of 1 returns
     // the name unchanged.
     if (currIndex < 0 || totalCount <= 1) {
        return taskName;
     }

     // The bundle is read only on the first call that actually needs numbering.
     if (taskNameForBatchFormat == null) {
        taskNameForBatchFormat = ResourceUtil.getString(
              RESOURCE_BUNDLE_NAME,
              "scheduling.taskNameFormatForBatch",
              SchedulingUtil.class.getClassLoader());
     }

     // The index passed in is zero-based and printed one-based. For example, index 0 of 3 is
     // formatted with the name and 1. The format gets the name as its first argument and the
     // number as its second.
     return String.format(taskNameForBatchFormat, taskName, currIndex + 1);
  }

  /**
   * Modifies a scheduled task on vsphere entity.
   *
   * @param existingTask existing scheduled task spec.
   * @param newTaskConfiguration new scheduled task specification.
   * @return vsphere task managed object reference
   * @throws Exception
   */
  public static ManagedObjectReference updateVcScheduledTask(com.vmware.vise.core.model.scheduling.ScheduledTaskSpec existingTask,
        ScheduledTaskSpec newTaskConfiguration) throws Exception {
     // existingTask.scheduledTask must hold a ManagedObjectReference or this cast throws
     // ClassCastException.
     ManagedObjectReference taskRef = (ManagedObjectReference) existingTask.scheduledTask;
     ScheduledTask schedTask = (ScheduledTask)ManagedObjectUtil.getManagedObject(taskRef);
     // The new spec is sent as a whole, so any field left at its default in newTaskConfiguration
     // is sent with that default too.
     schedTask.reconfigure(newTaskConfiguration);
     // The reference returned is the same one read from existingTask, since reconfiguring keeps
     // the task's identity.
     return taskRef;
  }
}
