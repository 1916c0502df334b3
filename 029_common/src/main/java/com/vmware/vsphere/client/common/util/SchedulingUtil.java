/*
 * Converts scheduling data between the platform model (Scheduler subclasses, DayOfWeek,
 * WeekOfMonth and the core ScheduledTaskSpec) and the vim binding types (TaskScheduler subclasses
 * and the vim ScheduledTaskSpec), and creates or reconfigures scheduled tasks on the server.
 * Outbound, newVcScheduledTaskSpec builds a vim spec and calls toVcScheduler for its recurrence,
 * which in turn uses toVcWeekOfMonth and toVcDayOfWeek. createVcScheduledTask and
 * createVcScheduledTaskForObject then find the entity's ScheduledTaskManager and wait until the
 * new task's info property is searchable. Inbound, toPlatformScheduler and toExecutionState map
 * server values back to the platform model. The only shared state is a format string that
 * formatTaskNameForBatch loads on first use.
 */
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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.TypeUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;

import java.util.Calendar;

/**
 * Common utilities for converting scheduled tasks, scheduler and action to/from
 * vim type
 */
public class SchedulingUtil {
    /**
     * Bundle that formatTaskNameForBatch reads the batch name format from.
     */
    private static final String RESOURCE_BUNDLE_NAME = "servercommon";
    /**
     * Shared by all callers and null until formatTaskNameForBatch first gets past its early
     * return; after that the loaded value is reused and never reloaded.
     */
    private static String taskNameForBatchFormat;

    /**
     * Gets the execution state corresponding to <code>state</code>
     */
    public static TaskState toExecutionState(TaskInfo.State state) {
        // state must not be null, because equals is called on it. Only running, error and queued
        // have their own branches, so success and any other constant fall through to SUCCESS.
        if (state.equals(TaskInfo.State.running)) {
            return TaskState.RUNNING;
        } else if (state.equals(TaskInfo.State.error)) {
            return TaskState.ERROR;
        } else if (state.equals(TaskInfo.State.queued)) {
            return TaskState.QUEUED;
        } else {
            return TaskState.SUCCESS;
        }
    }

    /**
     * Maps a vim TaskScheduler to the matching platform Scheduler by copying fields one by one.
     * The branches are tried in the order written and only the first match is converted. When no
     * branch matches, the result is null.
     */
    public static Scheduler toPlatformScheduler(TaskScheduler vcScheduler) {
        // Stays null when no type check succeeds, which also skips the activeTime and expireTime
        // copy below.
        Scheduler scheduler = null;

        if (TypeUtil.isOfType(vcScheduler, AfterStartupTaskScheduler.class)) {
            AfterStartupTaskScheduler afterStartupScheduler =
                (AfterStartupTaskScheduler)vcScheduler;
            AfterStartupScheduler afterStartupSchedulerHtml5 =
                new AfterStartupScheduler();
            afterStartupSchedulerHtml5.minute = afterStartupScheduler.minute;
            scheduler = afterStartupSchedulerHtml5;
        } else if (TypeUtil.isOfType(vcScheduler, OnceTaskScheduler.class)) {
            OnceTaskScheduler onceScheduler = (OnceTaskScheduler)vcScheduler;
            OnceScheduler onceSchedulerHtml5 = new OnceScheduler();
            // The vim side holds a Calendar and the platform side a Date, so getTime converts the
            // value, and a missing runAt stays null.
            onceSchedulerHtml5.runAt =
                (onceScheduler.runAt != null ? onceScheduler.runAt.getTime() : null);
            scheduler = onceSchedulerHtml5;
        } else if (TypeUtil.isOfType(vcScheduler, HourlyTaskScheduler.class)) {
            HourlyTaskScheduler hourlyScheduler = (HourlyTaskScheduler)vcScheduler;
            HourlyScheduler hourlySchedulerHtml5 = new HourlyScheduler();
            hourlySchedulerHtml5.interval = hourlyScheduler.interval;
            hourlySchedulerHtml5.minute = hourlyScheduler.minute;
            scheduler = hourlySchedulerHtml5;
        } else if (TypeUtil.isOfType(vcScheduler, MonthlyByDayTaskScheduler.class)) {
            MonthlyByDayTaskScheduler monthlyByDayScheduler =
                (MonthlyByDayTaskScheduler)vcScheduler;
            MonthlyByDayScheduler monthlyByDaySchedulerHtml5 =
                new MonthlyByDayScheduler();
            monthlyByDaySchedulerHtml5.interval = monthlyByDayScheduler.interval;
            monthlyByDaySchedulerHtml5.hour = monthlyByDayScheduler.hour;
            monthlyByDaySchedulerHtml5.minute = monthlyByDayScheduler.minute;
            monthlyByDaySchedulerHtml5.day = monthlyByDayScheduler.day;
            scheduler = monthlyByDaySchedulerHtml5;
        } else if (TypeUtil.isOfType(vcScheduler, MonthlyByWeekdayTaskScheduler.class)) {
            MonthlyByWeekdayTaskScheduler monthlyByWeekday = (MonthlyByWeekdayTaskScheduler)vcScheduler;
            MonthlyByWeekdayScheduler monthlyByWeekdayScheduler = new MonthlyByWeekdayScheduler();
            monthlyByWeekdayScheduler.interval = monthlyByWeekday.interval;
            monthlyByWeekdayScheduler.hour = monthlyByWeekday.hour;
            monthlyByWeekdayScheduler.minute = monthlyByWeekday.minute;
            // Offset and weekday are vim enums and go through the mapping helpers below rather
            // than being assigned directly.
            monthlyByWeekdayScheduler.offset =
                SchedulingUtil.toPlatformWeekOfMonth(monthlyByWeekday.offset);
            monthlyByWeekdayScheduler.weekday =
                SchedulingUtil.toPlatformDayOfWeek(monthlyByWeekday.weekday);
            scheduler = monthlyByWeekdayScheduler;
        } else if (TypeUtil.isOfType(vcScheduler, WeeklyTaskScheduler.class)) {
            WeeklyTaskScheduler weeklyScheduler = (WeeklyTaskScheduler)vcScheduler;
            WeeklyScheduler weeklySchedulerHtml5 = new WeeklyScheduler();
            weeklySchedulerHtml5.interval = weeklyScheduler.interval;
            weeklySchedulerHtml5.hour = weeklyScheduler.hour;
            weeklySchedulerHtml5.minute = weeklyScheduler.minute;
            weeklySchedulerHtml5.monday = weeklyScheduler.monday;
            weeklySchedulerHtml5.tuesday = weeklyScheduler.tuesday;
            weeklySchedulerHtml5.wednesday = weeklyScheduler.wednesday;
            weeklySchedulerHtml5.thursday = weeklyScheduler.thursday;
            weeklySchedulerHtml5.friday = weeklyScheduler.friday;
            weeklySchedulerHtml5.saturday = weeklyScheduler.saturday;
            weeklySchedulerHtml5.sunday = weeklyScheduler.sunday;
            scheduler = weeklySchedulerHtml5;
        } else if (TypeUtil.isOfType(vcScheduler, DailyTaskScheduler.class)) {
            DailyTaskScheduler dailyScheduler = (DailyTaskScheduler)vcScheduler;
            DailyScheduler dailySchedulerHtml5 = new DailyScheduler();
            dailySchedulerHtml5.interval = dailyScheduler.interval;
            dailySchedulerHtml5.hour = dailyScheduler.hour;
            dailySchedulerHtml5.minute = dailyScheduler.minute;
            scheduler = dailySchedulerHtml5;
        }

        // activeTime and expireTime belong to every scheduler type, so they are copied once here
        // instead of in each branch, and each null Calendar becomes a null Date.
        if (scheduler != null) {
            scheduler.activeTime =
                (vcScheduler.activeTime != null ? vcScheduler.activeTime.getTime() : null);
            scheduler.expireTime =
                (vcScheduler.expireTime != null ? vcScheduler.expireTime.getTime() : null);
        }

        return scheduler;
    }

    public static WeekOfMonth toPlatformWeekOfMonth(MonthlyByWeekdayTaskScheduler.WeekOfMonth weekOfMonthEnum) {
        // A null argument makes the switch throw NullPointerException. Any constant without its
        // own case maps to first through the default branch.
        switch(weekOfMonthEnum) {
        case first : return WeekOfMonth.first;
        case second : return WeekOfMonth.second;
        case third : return WeekOfMonth.third;
        case fourth : return WeekOfMonth.fourth;
        case last : return WeekOfMonth.last;
        default: return WeekOfMonth.first;
        }
    }

    public static DayOfWeek toPlatformDayOfWeek(
        MonthlyByWeekdayTaskScheduler.DayOfWeek dayOfWeekEnum) {
        // A null argument makes the switch throw NullPointerException. Any constant without its
        // own case maps to monday.
        switch(dayOfWeekEnum) {
        case monday : return DayOfWeek.monday;
        case tuesday : return DayOfWeek.tuesday;
        case wednesday : return DayOfWeek.wednesday;
        case thursday : return DayOfWeek.thursday;
        case friday : return DayOfWeek.friday;
        case saturday : return DayOfWeek.saturday;
        case sunday : return DayOfWeek.sunday;
        default: return DayOfWeek.monday;
        }
    }

    /**
     * Mirror of toPlatformScheduler that builds a vim TaskScheduler from a platform Scheduler with
     * the same branch order. It returns null when no branch matches.
     */
    public static TaskScheduler toVcScheduler(Scheduler scheduler) {
        TaskScheduler vcScheduler = null;

        if (TypeUtil.isOfType(scheduler, AfterStartupScheduler.class)) {
            AfterStartupScheduler afterStartup = (AfterStartupScheduler)scheduler;
            AfterStartupTaskScheduler afterStartupScheduler =
                new AfterStartupTaskScheduler();
            afterStartupScheduler.minute = afterStartup.minute;
            vcScheduler = afterStartupScheduler;
        } else if (TypeUtil.isOfType(scheduler, OnceScheduler.class)) {
            OnceScheduler once = (OnceScheduler)scheduler;
            OnceTaskScheduler onceScheduler = new OnceTaskScheduler();
            // runAt is set only when the platform value exists. A fresh Calendar uses the default
            // time zone and is then moved to the Date's instant.
            if (once.runAt != null) {
                onceScheduler.runAt = Calendar.getInstance();
                onceScheduler.runAt.setTime(once.runAt);
            }
            vcScheduler = onceScheduler;
        } else if (TypeUtil.isOfType(scheduler, HourlyScheduler.class)) {
            HourlyScheduler hourly = (HourlyScheduler)scheduler;
            HourlyTaskScheduler hourlyScheduler = new HourlyTaskScheduler();
            hourlyScheduler.interval = hourly.interval;
            hourlyScheduler.minute = hourly.minute;
            vcScheduler = hourlyScheduler;
        } else if (TypeUtil.isOfType(scheduler, MonthlyByDayScheduler.class)) {
            MonthlyByDayScheduler monthlyByDay = (MonthlyByDayScheduler)scheduler;
            MonthlyByDayTaskScheduler monthlyByDayScheduler =
                new MonthlyByDayTaskScheduler();
            monthlyByDayScheduler.interval = monthlyByDay.interval;
            monthlyByDayScheduler.hour = monthlyByDay.hour;
            monthlyByDayScheduler.minute = monthlyByDay.minute;
            monthlyByDayScheduler.day = monthlyByDay.day;
            vcScheduler = monthlyByDayScheduler;
        } else if (TypeUtil.isOfType(scheduler, MonthlyByWeekdayScheduler.class)) {
            MonthlyByWeekdayScheduler monthlyByWeekday = (MonthlyByWeekdayScheduler)scheduler;
            MonthlyByWeekdayTaskScheduler monthlyByWeekdayScheduler
                = new MonthlyByWeekdayTaskScheduler();
            monthlyByWeekdayScheduler.interval = monthlyByWeekday.interval;
            monthlyByWeekdayScheduler.hour = monthlyByWeekday.hour;
            monthlyByWeekdayScheduler.minute = monthlyByWeekday.minute;
            // Platform enums are converted by toVcWeekOfMonth and toVcDayOfWeek, which map
            // constant to constant by name.
            monthlyByWeekdayScheduler.offset =
                SchedulingUtil.toVcWeekOfMonth(monthlyByWeekday.offset);
            monthlyByWeekdayScheduler.weekday =
                SchedulingUtil.toVcDayOfWeek(monthlyByWeekday.weekday);
            vcScheduler = monthlyByWeekdayScheduler;
        } else if (TypeUtil.isOfType(scheduler, WeeklyScheduler.class)) {
            WeeklyScheduler weekly = (WeeklyScheduler)scheduler;
            WeeklyTaskScheduler weeklyScheduler = new WeeklyTaskScheduler();
            weeklyScheduler.interval = weekly.interval;
            weeklyScheduler.hour = weekly.hour;
            weeklyScheduler.minute = weekly.minute;
            weeklyScheduler.monday = weekly.monday;
            weeklyScheduler.tuesday = weekly.tuesday;
            weeklyScheduler.wednesday = weekly.wednesday;
            weeklyScheduler.thursday = weekly.thursday;
            weeklyScheduler.friday = weekly.friday;
            weeklyScheduler.saturday = weekly.saturday;
            weeklyScheduler.sunday = weekly.sunday;
            vcScheduler = weeklyScheduler;
        } else if (TypeUtil.isOfType(scheduler, DailyScheduler.class)) {
            DailyScheduler daily = (DailyScheduler)scheduler;
            DailyTaskScheduler dailyScheduler = new DailyTaskScheduler();
            dailyScheduler.interval = daily.interval;
            dailyScheduler.hour = daily.hour;
            dailyScheduler.minute = daily.minute;
            vcScheduler = dailyScheduler;
        }

        // Each time gets its own Calendar, so the vim scheduler does not share a mutable Calendar
        // with other objects. A null platform time leaves the field unset.
        if (vcScheduler != null) {
            if (scheduler.activeTime != null) {
                vcScheduler.activeTime = Calendar.getInstance();
                vcScheduler.activeTime.setTime(scheduler.activeTime);
            }
            if (scheduler.expireTime != null) {
                vcScheduler.expireTime = Calendar.getInstance();
                vcScheduler.expireTime.setTime(scheduler.expireTime);
            }
        }

        return vcScheduler;
    }

    public static MonthlyByWeekdayTaskScheduler.WeekOfMonth toVcWeekOfMonth(
        WeekOfMonth weekOfMonthEnum) {
        // A null argument makes the switch throw NullPointerException. Any constant without its
        // own case falls back to first.
        switch(weekOfMonthEnum) {
        case first : return MonthlyByWeekdayTaskScheduler.WeekOfMonth.first;
        case second : return MonthlyByWeekdayTaskScheduler.WeekOfMonth.second;
        case third : return MonthlyByWeekdayTaskScheduler.WeekOfMonth.third;
        case fourth : return MonthlyByWeekdayTaskScheduler.WeekOfMonth.fourth;
        case last : return MonthlyByWeekdayTaskScheduler.WeekOfMonth.last;
        default: return MonthlyByWeekdayTaskScheduler.WeekOfMonth.first;
        }
    }

    public static com.vmware.vim.binding.vim.scheduler.MonthlyByWeekdayTaskScheduler.DayOfWeek toVcDayOfWeek(
        DayOfWeek dayOfWeekEnum) {
        // A null argument makes the switch throw NullPointerException. Any constant without its
        // own case falls back to monday.
        switch(dayOfWeekEnum) {
        case monday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.monday;
        case tuesday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.tuesday;
        case wednesday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.wednesday;
        case thursday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.thursday;
        case friday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.friday;
        case saturday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.saturday;
        case sunday : return MonthlyByWeekdayTaskScheduler.DayOfWeek.sunday;
        default: return MonthlyByWeekdayTaskScheduler.DayOfWeek.monday;
        }
    }

    /**
     * Builds a vim ScheduledTaskSpec from the platform spec, filling name, enabled, notification,
     * description and scheduler. The recurrence must be a Scheduler or the cast throws
     * ClassCastException. If toVcScheduler recognises no subclass, the scheduler field ends up
     * null.
     */
    public static ScheduledTaskSpec newVcScheduledTaskSpec(
        com.vmware.vise.core.model.scheduling.ScheduledTaskSpec scheduledTaskSpec) {
        ScheduledTaskSpec vcTaskSpec = new ScheduledTaskSpec();
        // The name is passed through MixedUtil's escaping of vim entity name special characters
        // before it goes to the server.
        vcTaskSpec.name =
            MixedUtil.escapeVimEntityNameSpecialChars(scheduledTaskSpec.name);
        vcTaskSpec.enabled = scheduledTaskSpec.enabled;
        vcTaskSpec.notification = scheduledTaskSpec.notification;
        // A null description becomes the empty string, so the vim spec never carries null here.
        vcTaskSpec.description =
            (scheduledTaskSpec.description != null
                ? scheduledTaskSpec.description : "");
        vcTaskSpec.scheduler = SchedulingUtil.toVcScheduler((Scheduler)scheduledTaskSpec.recurrence);

        return vcTaskSpec;
    }

    /**
     * Creates a new <code>MethodAction</code> instance with
     * <code>methodName</code> as the method name and <code>actionArguments</code>
     * as the method arguments
     */
    public static MethodAction newMethodAction(String methodName,
        Object... actionArguments) {
        // Each argument is wrapped in its own MethodActionArgument, in the same order, so two
        // arguments give an array of length two.
        MethodAction action = new MethodAction();
        action.setName(new MethodNameImpl(methodName));
        // With no arguments, or a null array, the action is returned with only its name set and
        // setArgument is never called.
        if (actionArguments == null || actionArguments.length == 0) {
            return action;
        }
        MethodActionArgument[] arguments =
            new MethodActionArgument[actionArguments.length];
        for (int i = 0; i < actionArguments.length; i++) {
            arguments[i] = new MethodActionArgument(actionArguments[i]);
        }
        action.setArgument(arguments);
        return action;
    }

    /**
     * creates a new scheduled task. It is specified by the scheduled
     * task spec and will be scheduled to run on the entity specified by entityMoRef.
     * 
     * @param entityMoRef - the entity the task is created for; its server guid
     * selects the VC server
     * @param spec - the scheduled task spec as described above
     * @return managedObjectReference
     * @throws Exception
     */
    public static ManagedObjectReference
        createVcScheduledTask(DataService dataService,
        ManagedObjectReference entityMoRef, ScheduledTaskSpec spec
    ) throws Exception {
        // The manager is resolved from the server that owns entityMoRef, so the task is created on
        // that entity's own server.
        ScheduledTaskManager taskManager = getScheduledTaskManager(entityMoRef);

        ManagedObjectReference result = taskManager.create(entityMoRef, spec);
        // Blocks until the new task's info property is searchable through dataService, so the
        // returned reference can be queried right away.
        QueryUtil.waitUntilSearchable(dataService, result, new String[]{"info"});

        return result;
    }

    /**
     * creates a new object scheduled task. It is specified by the scheduled
     * task spec and will be scheduled to run on the object specified by entityMoRef.
     * 
     * @param entityMoRef - the object the task is created for; its server guid
     * selects the VC server
     * @param spec - the scheduled task spec as described above
     * @return managedObjectReference
     * @throws Exception
     */
    public static ManagedObjectReference
        createVcScheduledTaskForObject(DataService dataService,
        ManagedObjectReference entityMoRef, ScheduledTaskSpec spec)
            throws Exception {
        // Same flow as createVcScheduledTask. The only difference is that
        // createObjectScheduledTask is called instead of create.
        ScheduledTaskManager taskManager = getScheduledTaskManager(entityMoRef);

        ManagedObjectReference result =
            taskManager.createObjectScheduledTask(entityMoRef, spec);
        // Waits for the info property here as well before the reference is returned.
        QueryUtil.waitUntilSearchable(dataService, result, new String[]{"info"});

        return result;
    }

    /**
     * Get the scheduled task manager for the specified entity
     * @param entityMoRef the entity for which the manager should be retrieved
     * @throws Exception
     */
    private static ScheduledTaskManager getScheduledTaskManager(
        ManagedObjectReference entityMoRef) throws Exception {
        // Looks up the vim session for the entity's server guid, reads the service content and
        // takes the scheduledTaskManager reference from it. Any failure along this chain is thrown
        // to the caller.
        ManagedObjectReference taskManagerMor =
            VimSessionUtil.getService(entityMoRef.getServerGuid())
                .getServiceInstance().getContent().scheduledTaskManager;
        // getManagedObject turns the reference into a ScheduledTaskManager object that can be
        // called.
        ScheduledTaskManager taskManager =
            (ScheduledTaskManager)ManagedObjectUtil.getManagedObject(taskManagerMor);

        return taskManager;
    }

    /**
     * Appends the one-based batch index to the task name when the task is
     * part of a batch of more than one.
     */
    public static String formatTaskNameForBatch(String taskName, int batchIndex,
        int batchCount) {
        // A negative index, or a batch of zero or one, returns the name unchanged. For example
        // ("Backup", 2, 1) returns "Backup", while ("Backup", 0, 3) goes on to be formatted.
        if (batchIndex < 0 || batchCount <= 1) {
            return taskName;
        }

        // The format is loaded from the bundle with this class's class loader on the first call
        // that needs it, then cached in the static field.
        if (taskNameForBatchFormat == null) {
            taskNameForBatchFormat =
                ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
                    "scheduling.taskNameFormatForBatch",
                    SchedulingUtil.class.getClassLoader());
        }

        // The index is shifted to one-based before formatting, so index 0 of a three-task batch is
        // passed as 1. The name is the first format argument and the number the second, and the
        // bundle's pattern decides the final text.
        return String.format(taskNameForBatchFormat, taskName, (batchIndex + 1));
    }

    /**
     * Updates the vc scheduled task with the given reference and returns its
     * <code>ManagedObjectReference</code>
     *
     * @return managed object reference to the updated VC scheduled task
     * @throws Exception
     */
    public static ManagedObjectReference updateVcScheduledTask(
        com.vmware.vise.core.model.scheduling.ScheduledTaskSpec scheduledTaskSpec,
        ScheduledTaskSpec spec) throws Exception {
        // The platform spec supplies only the reference to the existing task; the cast throws
        // ClassCastException if scheduledTask holds another type.
        ManagedObjectReference scheduledTaskMor =
            (ManagedObjectReference)scheduledTaskSpec.scheduledTask;
        ScheduledTask vcScheduledTask =
            ((ScheduledTask)ManagedObjectUtil.getManagedObject(scheduledTaskMor));

        // reconfigure sends the given vim spec to the server, replacing the task's settings with
        // those in spec.
        vcScheduledTask.reconfigure(spec);

        // The reference is the same object read from the platform spec; no new task is created.
        return scheduledTaskMor;
    }
}
