/*
 * Builds the data for an error report page about one vCenter server. It first resolves an
 * ErrorStack from an event or a task, then fills label/value lists describing the event, task or
 * fault behind the error, plus a flattened, indented trace of its messages. Each displayed value
 * is also recorded as raw source data under a dotted key in an AssistanceData object, which
 * serializes to XML and a URL-encoded form. The usual order is: construct, call populateFrom or
 * populateFromErrorStack once, then read the getters. The lists only ever grow, so populating
 * twice appends to the earlier entries.
 */
package com.vmware.vsphere.client.error;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskReasonAlarm;
import com.vmware.vim.binding.vim.TaskReasonSchedule;
import com.vmware.vim.binding.vim.TaskReasonUser;
import com.vmware.vim.binding.vim.event.EntityEventArgument;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.ExtendedEvent;
import com.vmware.vim.binding.vim.event.TaskEvent;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.common.error.ErrorReportArgs;
import com.vmware.vsphere.client.common.error.ErrorStack;
import com.vmware.vsphere.client.error.impl.ErrorStackResolverRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorReportPage {

   private static final Log _logger = LogFactory
         .getLog(ErrorReportPage.class);

   /**
    * The server GUID selects the VcService that later supplies the vCenter build number. The
    * registrar is used only when populateFrom resolves the ErrorStack.
    */
   public ErrorReportPage(String serverGuid,
                          ErrorStackResolverRegistrar errorStackResolverRegistrar) {
      _service = ErrorReportUtil.getService(serverGuid);
      _errorStackResolverRegistry = errorStackResolverRegistrar;
   }

   /**
    * Each getter returns a read-only view of the live list rather than a snapshot, so rows added
    * after the call still show through it.
    */
   public List<NameValuePair> getEventItemList() {
      return Collections.unmodifiableList(_eventItemList);
   }

   public List<NameValuePair> getEventDetailList() {
      return Collections.unmodifiableList(_eventDetailList);
   }

   public List<NameValuePair> getTaskItemList() {
      return Collections.unmodifiableList(_taskItemList);
   }

   public List<NameValuePair> getTaskDetailList() {
      return Collections.unmodifiableList(_taskDetailList);
   }

   public List<NameValuePair> getFaultItemList() {
      return Collections.unmodifiableList(_faultItemList);
   }

   public List<NameValuePair> getFaultDetailList() {
      return Collections.unmodifiableList(_faultDetailList);
   }

   /**
    * This list and the one from getStackTraceTabs are parallel: the indent at index i belongs to
    * the message at index i.
    */
   public List<String> getStackTrace() {
      return Collections.unmodifiableList(_stackTrace);
   }

   public List<String> getStackTraceTabs() {
      return Collections.unmodifiableList(_stackTraceTabs);
   }

   /**
    * Returns an XML formatting of the error report data.
    */
   public String getDataXml() {
      // The XML is built on the first call and cached, so it reflects only the data present at
      // that moment. Call it after population has finished; populateFrom already triggers it when
      // debug logging is on.
      if (_dataXml == null) {
         _dataXml = _data.toXml();
      }
      return _dataXml;
   }

   /**
    * Returns the URL encoded data XML.
    */
   public String getUrlEncodedData() {
      return ErrorReportUtil.urlEncode(getDataXml());
   }

   public ErrorStack getErrorStack() {
      return _errorStack;
   }


   /**
    * Resolves the stack without touching instance state. It looks up its own VcService from
    * args.serverGuid and does not reuse the one chosen in the constructor.
    */
   public static ErrorStack toErrorStack(ErrorStackResolverRegistrar errorStackResolverRegistrar,
                                         ErrorReportArgs args) {
      Event event = null;
      // An absent or empty eventId leaves the chain id at 0, which still passes the >= 0 check
      // below, so an event lookup with id 0 is made. Only a negative id skips the lookup. A
      // non-numeric eventId throws NumberFormatException here, outside both try blocks.
      int eventChainId = 0;

      if (!StringUtil.isNullOrEmpty(args.eventId)) {
         eventChainId = Integer.parseInt(args.eventId);
      }

      VcService service = ErrorReportUtil.getService(args.serverGuid);

      try {
         if (eventChainId >= 0) {
            event = ErrorReportUtil.getEvent(service, eventChainId);
         }
      } catch (Exception error) {
         // A failed event lookup is logged and rethrown as IllegalStateException with the original
         // as cause, so no task lookup is attempted.
         String message = "Unable to get event info for eventChainId "
               + args.eventId;
         _logger.error(message, error);
         throw new IllegalStateException(message, error);
      }

      TaskInfo taskInfo = null;
      try {
         // The task is fetched even when an event was found, because it is the fallback source
         // below. The lookup receives the task id, the parsed chain id and the parent task id.
         taskInfo = ErrorReportUtil.getTaskInfo(service,
               args.taskId,
               eventChainId,
               args.parentTaskId);
      } catch (Exception error) {
         String message = "Unable to get task info for task " + args.taskId;
         _logger.error(message, error);
         throw new IllegalStateException(message, error);
      }

      // The event is tried first. The task is used only when the event gives no stack, or a stack
      // whose hasErrorStack is false. Example: an eventId whose event carries no error falls
      // through to the task named by taskId.
      ErrorStack errorStack = ErrorStackUtil.toErrorStack(service, errorStackResolverRegistrar, event);

      // If there is no event ErrorStack, try with task info
      if (errorStack == null || !errorStack.hasErrorStack()) {
         errorStack = ErrorStackUtil.toErrorStack(service, errorStackResolverRegistrar, taskInfo);
      }

      return errorStack;
   }

   /**
    * Initialize the error report data.
    */
   public void populateFrom(ErrorReportArgs args) {
      ErrorStack errorStack = toErrorStack(_errorStackResolverRegistry, args);

      // Exceptions from toErrorStack propagate unchanged; only a null result is turned into an
      // ApplicationException with localized text.
      if (errorStack == null) {
         throw new ApplicationException(I18nUtil.text("ErrorMessages.noErrorStack"));
      }

      populateFromErrorStack(errorStack, args.serverGuid);

      // With debug logging on, this call also fills the XML cache, so later getDataXml calls
      // return this same text.
      if (_logger.isDebugEnabled()) {
         _logger.debug("Error Report Generated, data:\n" + getDataXml());
      }
   }

   /**
    * Populates the report from an existing ErrorStack instance.
    */
   public void populateFromErrorStack(ErrorStack errorStack, String serverGuid) {
      // The stack is stored before the null check, so a null argument resets getErrorStack to null
      // and leaves every list untouched.
      this._errorStack = errorStack;

      if (errorStack == null) {
         return;
      }

      // Exactly one source branch runs and sets the source type. Any other type, including a null
      // source, throws before the message trace is built.
      Object source = errorStack.source;
      if (source instanceof Event) {
         addEventData((Event) source);
      } else if (source instanceof TaskInfo) {
         addTaskData((TaskInfo) source);
      } else if (source instanceof MethodFault) {
         addFaultData((MethodFault) source);
      } else {
         throw new IllegalArgumentException("Unexpected object type passed to populateFromErrorStack");
      }

      // Finally add all properties from the ErrorStack provided
      addErrorStack(errorStack);
      // Runs last, after both the source rows and the message trace are in the data, so its dump
      // is complete. It is protected, so a subclass can override it.
      beforeDisplay();
   }

   /**
    * Event rows go to the event lists. The exception is a TaskEvent, whose embedded TaskInfo is
    * reported through the task lists with keys prefixed by "info.".
    */
   private void addEventData(Event event) {
      TaskEvent taskEvent = null;
      if (event instanceof TaskEvent) {
         taskEvent = (TaskEvent) event;
      }

      _data.setSourceType("event");

      if (taskEvent == null) {
         // Don't add direct event attributes if it is a task
         addItem(_eventItemList, I18nUtil.text("ErrorReportPage.event.description"), "description",
               event.fullFormattedMessage);
      }

      // Detail attributes
      addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.typeName"), "typeName", getWsdlName(event));
      // Although it sits under the detail heading, the creation time is added to the item list.
      addItem(_eventItemList, I18nUtil.text("ErrorReportPage.event.time"), "createdTime",
            event.createdTime);

      // A plain event gets the vCenter build in the event details. For a TaskEvent,
      // addTaskDataImpl adds the build to the task details instead, so it appears only once.
      if (taskEvent != null) {
         addTaskEventData(taskEvent);
      } else {
         addServiceBuildInfo(_eventDetailList);
      }

      // Entities
      if (event.computeResource != null) {
         // Each entity row needs a non-null argument, a non-empty name and a non-null reference.
         // The value shown is the formatted reference, stored under a key such as
         // "computeResource.managedEntity".
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.target"),
               "computeResource", event.computeResource, event.computeResource.computeResource);
      }

      if (event.datacenter != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.dataCenter"),
               "datacenter", event.datacenter, event.datacenter.datacenter);
      }

      if (event.ds != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.datastore"), "ds",
               event.ds, event.ds.datastore);
      }

      if (event.host != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.host"), "host",
               event.host, event.host.host);
         // The host build is looked up even when the host row was skipped for lacking a name,
         // because addHostBuildInfo needs only the reference.
         addHostBuildInfo(_eventDetailList, event.host.host);
      }

      if (event.vm != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.virtualMachine"), "vm",
               event.vm, event.vm.vm);
      }

      if (event.dvs != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.dvs"), "dvs",
               event.dvs, event.dvs.dvs);
      }

      if (event.net != null) {
         addEntityEventArgument(_eventDetailList, I18nUtil.text("ErrorReportPage.event.network"), "net", event.net,
               event.net.network);
      }

      // Other details
      addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.chainId"), "chainId",
            event.chainId);
      addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.changeTag"), "changeTag",
            event.changeTag);

      // ExtendedEvent is checked before EventEx, so at most one branch runs. Both record
      // eventTypeId, but only ExtendedEvent adds the message and managed object, and those go to
      // the source data alone, with no display row.
      if (event instanceof ExtendedEvent) {
         ExtendedEvent extendedEvent = (ExtendedEvent) event;
         _data.addSourceData("extendedEvent", "true");
         _data.addSourceData("message", extendedEvent.message);
         addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.typeId"), "eventTypeId",
               extendedEvent.eventTypeId);

         if (extendedEvent.managedObject != null) {
            _data.addSourceData("managedObject", formatMO(extendedEvent.managedObject));
         }
      } else if (event instanceof EventEx) {
         EventEx eventEx = (EventEx) event;
         _data.addSourceData("eventEx", "true");
         addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.typeId"), "eventTypeId",
               eventEx.eventTypeId);
         addItem(_eventDetailList, I18nUtil.text("ErrorReportPage.event.severity"),
               "severity", eventEx.severity);
      }
   }

   /**
    * The reference's id, urn:vmomi:Type:value:serverGuid, so that each object formats apart.
    */
   private String formatMO(ManagedObjectReference mor) {
      return ManagedObjectUtil.morefToString(mor);
   }

   /**
    * Direct tasks use unprefixed keys and, unlike tasks taken from events, also get a state row.
    */
   private void addTaskData(TaskInfo taskInfo) {
      if (taskInfo == null) {
         return;
      }

      _data.setSourceType("task");
      addTaskDataImpl(taskInfo, false);
   }

   private void addServiceBuildInfo(List<NameValuePair> items) {
      // Adds the vCenter build, under key serverBuild, to whichever list the caller passes.
      AboutInfo aboutInfo = _service.getServiceInstanceContent().about;
      addItem(items, I18nUtil.text("ErrorReportPage.vcBuild"), "serverBuild", aboutInfo.build);
   }

   private void addHostBuildInfo(List<NameValuePair> items, ManagedObjectReference host) {
      if (host == null) {
         return;
      }

      HostSystem hostSystem = null;

      // A failure to fetch the host object is logged and swallowed, so a missing host build never
      // stops the report. The method then returns quietly, just as it does when the config or
      // product info is absent.
      try {
         hostSystem = (HostSystem) ManagedObjectUtil.getManagedObject(host);
      } catch (Exception e) {
         _logger.error("Error retrieving MO for " + host.toString(), e);
      }

      if (hostSystem == null || hostSystem.getConfig() == null) {
         return;
      }

      AboutInfo aboutInfo = hostSystem.getConfig().getProduct();

      if (aboutInfo == null) {
         return;
      }

      addItem(items, I18nUtil.text("ErrorReportPage.hostBuild"), "hostBuild", aboutInfo.build);
   }

   private void addTaskEventData(TaskEvent taskEvent) {
      addTaskDataImpl(taskEvent.info, true);
   }

   private void addTaskDataImpl(TaskInfo taskInfo, boolean fromEvent) {
      // With fromEvent true, every key below starts with "info.", for example "info.error.message"
      // instead of "error.message". The reason.source and entity.managedEntity keys never get the
      // prefix.
      String dataPrefix = "";

      if (taskInfo == null) {
         return;
      }

      if (fromEvent) {
         dataPrefix = "info.";
      }

      // The vCenter build is added for every non-null TaskInfo, whether it came directly or from a
      // TaskEvent.
      addServiceBuildInfo(_taskDetailList);

      MethodName taskName = taskInfo.name;
      if (taskName != null) {
         addItem(_taskItemList, I18nUtil.text("ErrorReportPage.task.name"), dataPrefix + "name",
               taskName.getName());
      }

      // Error details
      if (taskInfo.error != null) {
         // The error message becomes the status row in the items, while the WSDL type name of the
         // fault goes to the details.
         String errorType = getWsdlName(taskInfo.error);
         addItem(_taskItemList, I18nUtil.text("ErrorReportPage.error.status"), dataPrefix + "error.message",
               taskInfo.error.getMessage());
         addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.error.type"), dataPrefix + "error.type",
               errorType);
      }

      // A missing description leaves the value null, and addItem skips null values, so no
      // description row appears.
      String description = null;
      if (taskInfo.description != null) {
         description = taskInfo.description.getMessage();
      }

      addItem(_taskItemList, I18nUtil.text("ErrorReportPage.task.description"), dataPrefix
            + "description", description);

      // details
      addItem(_taskItemList, I18nUtil.text("ErrorReportPage.task.startTime"), dataPrefix
            + "startTime", taskInfo.startTime);
      addItem(_taskItemList, I18nUtil.text("ErrorReportPage.task.completedTime"), dataPrefix
            + "completeTime", taskInfo.completeTime);

      // Targets
      addTaskTarget(taskInfo);

      // Alarm or scheduled task
      if (taskInfo.reason instanceof TaskReasonUser) {
         // The reason decides which extra rows appear. A user reason only records reason.source;
         // an alarm adds alarm and entity rows; a schedule adds a scheduled-task row. Any other or
         // null reason adds nothing, and each added row still needs a non-empty name and a
         // non-null reference.
         _data.addSourceData("reason.source", "user");
      } else if (taskInfo.reason instanceof TaskReasonAlarm) {
         TaskReasonAlarm taskReason = (TaskReasonAlarm) taskInfo.reason;
         _data.addSourceData("reason.source", "alarm");
         addManagedObject(_taskDetailList, I18nUtil.text("ErrorReportPage.task.alarmName"),
               dataPrefix + "reason.alarm", taskReason.alarmName, taskReason.alarm);
         addManagedObject(_taskDetailList, I18nUtil.text("ErrorReportPage.task.alarmEntity"),
               dataPrefix + "reason.entity", taskReason.entityName, taskReason.entity);
      } else if (taskInfo.reason instanceof TaskReasonSchedule) {
         TaskReasonSchedule taskReason = (TaskReasonSchedule) taskInfo.reason;
         _data.addSourceData("reason.source", "scheduledTask");
         addManagedObject(_taskDetailList, I18nUtil.text("ErrorReportPage.task.scheduledTask"),
               dataPrefix + "reason.scheduledTask", taskReason.name, taskReason.scheduledTask);
      }

      // Other details
      if (!fromEvent) {
         addItem(_taskItemList, I18nUtil.text("ErrorReportPage.task.state"), dataPrefix + "state",
               taskInfo.state);
      }

      if (taskInfo.task != null) {
         addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.id"), dataPrefix + "task",
               formatMO(taskInfo.task));
      }

      addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.cancelable"), dataPrefix + "cancelable",
            taskInfo.cancelable);
      addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.canceled"), dataPrefix + "cancelled",
            taskInfo.cancelled);
      addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.changeTag"), dataPrefix + "changeTag",
            taskInfo.changeTag);
      addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.descriptionId"), dataPrefix
            + "descriptionId", taskInfo.descriptionId);
      addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.eventChainId"), dataPrefix
            + "eventChainId", taskInfo.eventChainId);

      if (taskInfo.progress != null) {
         addItem(_taskDetailList, I18nUtil.text("ErrorReportPage.task.progress"), dataPrefix + "progress",
               taskInfo.progress);
      }
   }

   private void addTaskTarget(TaskInfo taskInfo) {
      if (taskInfo.entity != null) {
         // The target entity is kept only as source data, with no display row.
         _data.addSourceData("entity.managedEntity", formatMO(taskInfo.entity));
      }
   }

   private void addFaultData(MethodFault fault) {
      if (fault == null) {
         return;
      }

      // Faults fill only the fault lists: the vCenter build, the message as the status row, and
      // the WSDL type name.
      _data.setSourceType("fault");

      addServiceBuildInfo(_faultDetailList);
      String faultType = getWsdlName(fault);
      addItem(_faultItemList, I18nUtil.text("ErrorReportPage.error.status"), "error.message",
            fault.getMessage());
      addItem(_faultDetailList, I18nUtil.text("ErrorReportPage.error.type"), "error.type", faultType);
   }

   private String getWsdlName(Object source) {
      // Reads the wsdlName annotation of the runtime class, so a subclass instance reports its own
      // type name rather than that of the declared parameter type.
      return source.getClass().getAnnotation(wsdlName.class).value();
   }

   private void addErrorStack(ErrorStack errorStack) {
      // The root stack's messages get no indent. The root's own fault is not listed; only the
      // faults of causes are.
      String spaces = "";
      addErrorMessages(spaces, errorStack);
      addErrorCause(spaces, errorStack);

      // Pass the faultData information directly
      _data.setFaultData(new FaultData(errorStack));
   }

   private void addErrorCause(String spaces, ErrorStack errorStack) {
      if (errorStack.cause == null) {
         return;
      }

      // Each level of cause adds two &nbsp; entities to the indent. Example: root message A, one
      // cause with fault F and message B, and a nested cause with message C give the trace A, F,
      // B, C with indents of zero, two, two and four &nbsp;.
      String nested = spaces + "&nbsp;&nbsp;";

      for (ErrorStack cause : errorStack.cause) {
         MethodFault fault = cause.fault;
         if (fault != null) {
            _stackTrace.add(fault.getMessage());
            _stackTraceTabs.add(nested);
         }

         addErrorMessages(nested, cause);
         addErrorCause(nested, cause);
      }
   }

   private void addErrorMessages(String spaces, ErrorStack errorStack) {
      // A null message list adds nothing. Otherwise each message appends its text and the caller's
      // indent at the same index of the two parallel lists.
      if (errorStack.messages == null) {
         return;
      }

      for (LocalizableMessage message : errorStack.messages) {
         _stackTrace.add(message.getMessage());
         _stackTraceTabs.add(spaces);
      }
   }

   /**
    * For simple add of name/value pair.
    */
   private void addItem(List<NameValuePair> items,
                        String name,
                        String valueKey,
                        Object value) {
      addItem(items, name, valueKey, value, null);
   }

   /**
    * For add of name/value pair. If displayValue is null or empty, the formatted value is used.
    * The raw value is also added to the source data.
    */
   private void addItem(List<NameValuePair> items,
                        String name,
                        String valueKey,
                        Object value,
                        String displayValue) {
      // A null value, or one that formats to an empty string, adds neither a display row nor
      // source data. When a row is added, the source data gets the raw value under valueKey, not
      // the formatted string.
      if (value == null) {
         return;
      }

      String stringValue = ErrorReportUtil.formatForDisplay(value);

      if (stringValue.isEmpty()) {
         return;
      }

      if (StringUtil.isNullOrEmpty(displayValue)) {
         displayValue = stringValue;
      }

      NameValuePair item = new NameValuePair();
      item.name = name;
      item.value = displayValue;

      items.add(item);

      // Remember the value sent for assistance calls
      _data.addSourceData(valueKey, value);
   }

   private void addEntityEventArgument(List<NameValuePair> items,
                                       String name,
                                       String valueKey,
                                       EntityEventArgument entity,
                                       ManagedObjectReference moref) {
      if (entity == null) {
         return;
      }

      // An entity without a name adds nothing, even when its reference is set.
      if (StringUtil.isNullOrEmpty(entity.name)) {
         return;
      }

      addManagedObject(items, name, valueKey, entity.name, moref);
   }

   /**
    * Adds the ManagedEntity reference item if value is non-empty and moRef is non-null.
    */
   private void addManagedObject(List<NameValuePair> items,
                                 String name,
                                 String valueKey,
                                 String value,
                                 ManagedObjectReference moRef) {
      if (StringUtil.isNullOrEmpty(value)) {
         return;
      }

      // The name only gates the entry; the shown value is the reference's id, stored under
      // valueKey plus ".managedEntity".
      if (moRef != null) {
         addItem(items,
               I18nUtil.formatPageGuid(name),
               valueKey + ".managedEntity",
               formatMO(moRef));
      }
   }

   // Logs the collected report data at debug level.
   protected void beforeDisplay() {
      _logger.debug("Submit Error Report - VOB Dump: "
            + _data.toLogString());
   }

   // The VC Service implementation
   private VcService _service;

   /**
    * Collects the source type, the raw values by key and the fault data. getDataXml serializes it,
    * and beforeDisplay logs it.
    */
   private AssistanceData _data = new AssistanceData();

   /**
    * Only the lists for the source kind in use get rows, except that a TaskEvent fills both the
    * event lists and the task lists.
    */
   private final List<NameValuePair> _eventItemList = new ArrayList<NameValuePair>();

   private final List<NameValuePair> _eventDetailList = new ArrayList<NameValuePair>();

   private final List<NameValuePair> _taskItemList = new ArrayList<NameValuePair>();

   private final List<NameValuePair> _taskDetailList = new ArrayList<NameValuePair>();

   private final List<NameValuePair> _faultItemList = new ArrayList<NameValuePair>();

   private final List<NameValuePair> _faultDetailList = new ArrayList<NameValuePair>();


   /**
    * Messages of the flattened trace, in depth-first order; _stackTraceTabs holds the matching
    * indents.
    */
   private final List<String> _stackTrace = new ArrayList<String>();

   private final List<String> _stackTraceTabs = new ArrayList<String>();

   private ErrorStack _errorStack;

   /**
    * Cache for getDataXml; it is never reset once set.
    */
   private String _dataXml;

   private ErrorStackResolverRegistrar _errorStackResolverRegistry;
}
