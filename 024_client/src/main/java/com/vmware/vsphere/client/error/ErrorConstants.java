/*
 * Defines public static final String keys as dotted paths: the root "ErrorReportPage" is split
 * into event, task and error groups plus two ungrouped build keys, and a separate root
 * "ErrorMessages" holds three message keys. There are no methods or mutable state. Java inlines
 * compile-time String constants into the classes that use them, so changing a value requires
 * recompiling those classes.
 */
package com.vmware.vsphere.client.error;

/**
 * Has only constant fields, so no call order or instance setup is involved.
 */
public class ErrorConstants {
   // CHECKSTYLE:OFF

   // Page member names

   // event-specific
   public static final String PAGE_EVENT_CHAIN_ID = "ErrorReportPage.event.chainId";
   /**
    * Each event value is "ErrorReportPage.event." plus one field suffix; a new event key should
    * keep that prefix so it stays in this group.
    */
   public static final String PAGE_EVENT_CHANGE_TAG = "ErrorReportPage.event.changeTag";
   public static final String PAGE_EVENT_DATACENTER = "ErrorReportPage.event.dataCenter";
   public static final String PAGE_EVENT_DATASTORE = "ErrorReportPage.event.datastore";
   public static final String PAGE_EVENT_DESC = "ErrorReportPage.event.description";
   public static final String PAGE_EVENT_DVS = "ErrorReportPage.event.dvs";
   public static final String PAGE_EVENT_HOST = "ErrorReportPage.event.host";
   public static final String PAGE_EVENT_NETWORK = "ErrorReportPage.event.network";
   public static final String PAGE_EVENT_TARGET = "ErrorReportPage.event.target";
   public static final String PAGE_EVENT_TASK = "ErrorReportPage.event.task";
   public static final String PAGE_EVENT_TIME = "ErrorReportPage.event.time";
   public static final String PAGE_EVENT_USER = "ErrorReportPage.event.user";
   public static final String PAGE_EVENT_VM = "ErrorReportPage.event.virtualMachine";
   public static final String PAGE_EVENT_CATEGORY = "ErrorReportPage.event.category";
   /**
    * The category and categoryLabel keys differ only in their last segment, so two separate
    * entries are needed, one for each.
    */
   public static final String PAGE_EVENT_CATEGORY_LABEL = "ErrorReportPage.event.categoryLabel";
   public static final String PAGE_EVENT_TYPE_NAME = "ErrorReportPage.event.typeName";
   /**
    * The typeName and typeId keys are likewise separate, differing only in their last segment.
    */
   public static final String PAGE_EVENT_TYPE_ID = "ErrorReportPage.event.typeId";
   public static final String PAGE_EVENT_SEVERITY = "ErrorReportPage.event.severity";

   // task-specific
   public static final String PAGE_TASK_NAME = "ErrorReportPage.task.name";
   /**
    * Each task value is "ErrorReportPage.task." plus one field suffix, matching the event group's
    * layout.
    */
   public static final String PAGE_TASK_DESC = "ErrorReportPage.task.description";
   public static final String PAGE_TASK_TARGET = "ErrorReportPage.task.target";
   public static final String PAGE_TASK_USER = "ErrorReportPage.task.user";
   public static final String PAGE_TASK_ALARM_NAME = "ErrorReportPage.task.alarmName";
   public static final String PAGE_TASK_ALARM_ENTITY = "ErrorReportPage.task.alarmEntity";
   public static final String PAGE_TASK_SCHED_TASK = "ErrorReportPage.task.scheduledTask";
   public static final String PAGE_TASK_START_TIME = "ErrorReportPage.task.startTime";
   public static final String PAGE_TASK_STATE = "ErrorReportPage.task.state";
   public static final String PAGE_TASK_ID = "ErrorReportPage.task.id";
   public static final String PAGE_TASK_CANCELABLE = "ErrorReportPage.task.cancelable";
   public static final String PAGE_TASK_CANCELED = "ErrorReportPage.task.canceled";
   public static final String PAGE_TASK_CHANGE_TAG = "ErrorReportPage.task.changeTag";
   public static final String PAGE_TASK_COMPLETED_TIME = "ErrorReportPage.task.completedTime";
   /**
    * Ends in "descriptionId", so it is a separate key from the task "description" key.
    */
   public static final String PAGE_TASK_DESC_ID = "ErrorReportPage.task.descriptionId";
   /**
    * Differs from the event chainId key in both the group segment and the suffix, so the two never
    * collide.
    */
   public static final String PAGE_TASK_EVENT_CHAIN_ID = "ErrorReportPage.task.eventChainId";
   public static final String PAGE_TASK_PROGRESS = "ErrorReportPage.task.progress";

   // error-specific
   public static final String PAGE_ERROR_TYPE = "ErrorReportPage.error.type";
   /**
    * Error values follow the same "ErrorReportPage.error." plus suffix pattern.
    */
   public static final String PAGE_ERROR_STATUS = "ErrorReportPage.error.status";
   public static final String PAGE_ERROR_ENTITY = "ErrorReportPage.error.entity";
   public static final String PAGE_ERROR_METHOD = "ErrorReportPage.error.method";

   // common
   public static final String PAGE_VC_BUILD = "ErrorReportPage.vcBuild";
   /**
    * The build keys carry no group segment and sit directly under "ErrorReportPage".
    */
   public static final String PAGE_HOST_BUILD = "ErrorReportPage.hostBuild";

   // Error messages

   public static final String ERROR_CONNECTION_FAILED = "ErrorMessages.connectionFailed";
   /**
    * These keys use a different root, "ErrorMessages", so they cannot clash with any page key.
    */
   public static final String ERROR_NO_ERROR_STACK = "ErrorMessages.noErrorStack";
   public static final String ERROR_UNEXPECTED = "ErrorMessages.unexpectedError";

   // CHECKSTYLE:ON
}
