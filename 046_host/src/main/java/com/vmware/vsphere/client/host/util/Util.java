/*
 * Static helpers for host-service code. They resolve a host reference to subsystem objects through
 * its ConfigManager and find a host's datastore or network by name with data-service queries. They
 * also read the host's last exit-standby events to build a HostStandbyInfo, localize power
 * policies, compare ESX version strings, and test connection state together with privileges.
 * getHostConfigManager is the first step for the subsystem getters, and getEventManager feeds
 * getLastExitStandbyEvents, which feeds getHostStandbyInfo. The getters report a missing piece in
 * different ways: most return null, but getHostDatastoreSystem throws.
 */
package com.vmware.vsphere.client.host.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.event.DrsExitedStandbyModeEvent;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.event.ExitedStandbyModeEvent;
import com.vmware.vim.binding.vim.event.LastEventFilterSpec;
import com.vmware.vim.binding.vim.host.ActiveDirectoryAuthentication;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.HostAccessManager;
import com.vmware.vim.binding.vim.host.PowerSystem;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.host.HostStandbyInfo;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class methods dealing with host service.
 */
public class Util {

   private static final Log _logger = LogFactory.getLog(Util.class);

   public static String HOST_SERVICE_STRINGS = "hostservice";

   public static int KILOBYTE = 1024;

   public static String UNITBASE_BYTE = "B";

   /**
    * This is a regex, an escaped dot, because String.split takes a pattern; an unescaped dot would
    * match every character.
    */
   public static String VERSION_DELIMITER = "\\.";

   /**
    * The pattern is one or more dot-separated digit groups, and String.matches requires it to
    * cover the whole string. For example, "6.7.0" passes, while "6." and "6.x" fail.
    */
   public static String VERSION_VALIDATOR = "\\d+(" + VERSION_DELIMITER + "\\d+)*";

   /**
    * These four type names form the event filter in getLastExitStandbyEvents. The two succeeded
    * variants are recognized again by class in getHostStandbyInfo.
    */
   private static String EXIT_STANDBY_FAILED_EVENT =
         "vim.event.ExitStandbyModeFailedEvent";
   private static String DRS_EXIT_STANDBY_FAILED_EVENT =
         "vim.event.DrsExitStandbyModeFailedEvent";

   private static String EXIT_STANDBY_EVENT =
         "vim.event.ExitedStandbyModeEvent";
   private static String DRS_EXIT_STANDBY_EVENT =
         "vim.event.DrsExitedStandbyModeEvent";
   /**
    * Get the localized string for the key from host service resource bundle.
    *
    * @param key
    * @return
    */
   public static String getLocalizedString(String key) {
      // The key is looked up in the "hostservice" bundle through this class's loader, so the
      // bundle must be visible to that loader.
      return ResourceUtil.getString(HOST_SERVICE_STRINGS, key, Util.class
            .getClassLoader());
   }

   /**
    * Return DatastoreSystem for a given host
    *
    * @param hostRef
    * @return
    * @throws Exception
    */
   public static DatastoreSystem getHostDatastoreSystem(ManagedObjectReference hostRef)
      throws Exception {

      ConfigManager cfgManager = getHostConfigManager(hostRef);

      // A null ConfigManager is turned into an IllegalArgumentException with a localized message.
      // A missing datastore-system reference, checked next, raises a NullPointerException that
      // names the server GUID.
      if (cfgManager == null) {
         _logger
               .error("getHostDatastoreSystem: failed to retrieve host's ConfigManager.");
         throw new IllegalArgumentException(
               getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      ManagedObjectReference datastoreSystemRef = cfgManager.getDatastoreSystem();
      if (datastoreSystemRef == null) {
         throw new NullPointerException("Datastore system is null for the host "+ hostRef.getServerGuid());
      }

      return (DatastoreSystem) ManagedObjectUtil
            .getManagedObject(datastoreSystemRef);
   }

   /**
    * Get the HostConfigManager given host.
    *
    * @param hostRef
    * @return
    * @throws Exception
    */
   public static ConfigManager getHostConfigManager(ManagedObjectReference hostRef)
      throws Exception {
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      // An unresolved host yields null, and each caller decides what that means: throw, return
      // null, or skip.
      if (host == null) {
         return null;
      }

      return host.getConfigManager();
   }

   /**
    * Get the OptionManager given the host.
    *
    * @param hostRef
    * @return
    * @throws Exception
    */
   public static OptionManager getHostOptionManager(ManagedObjectReference hostRef)
      throws Exception {
      ConfigManager cfg = getHostConfigManager(hostRef);

      if (cfg == null) {
         return null;
      }

      ManagedObjectReference optionManagerRef = cfg.getAdvancedOption();

      OptionManager manager = (OptionManager) ManagedObjectUtil
            .getManagedObject(optionManagerRef);

      return manager;
   }

   /**
    * Gets the host's HostAccessManager object
    *
    * @param hostRef The host reference
    * @return the HostAccessManager
    */
   public static HostAccessManager getHostAccessManager(
         ManagedObjectReference hostRef) throws Exception {
      ConfigManager configMgr = getHostConfigManager(hostRef);

      // Both the ConfigManager and its hostAccessManager field must be present; otherwise the
      // method returns null.
      if (configMgr != null && configMgr.hostAccessManager != null) {
         return (HostAccessManager) ManagedObjectUtil
               .getManagedObject(configMgr.hostAccessManager);
      }

      return null;
   }

   /**
    * To retrieve datastore ref from hub.
    *
    * @param hostRef
    * @param datastoreName
    * @param querySvc
    * @return
    * @throws Exception
    */
   public static ManagedObjectReference lookupDatastoreRef(
         ManagedObjectReference hostRef, String datastoreName, DataService querySvc)
         throws Exception {

      // The query ANDs two constraints: a datastore related to the host through the "datastore"
      // relation, and a datastore whose name equals datastoreName.
      PropertyConstraint nameConstraint = new PropertyConstraint();
      nameConstraint.targetType = "Datastore";
      nameConstraint.propertyName = "name";
      nameConstraint.comparator = Comparator.EQUALS;
      nameConstraint.comparableValue = datastoreName;

      RelationalConstraint dsConstraint = QueryUtil.createRelationalConstraint(
            "datastore", QueryUtil.createObjectIdentityConstraint(hostRef), true,
            "Datastore");

      CompositeConstraint cc = new CompositeConstraint();
      cc.nestedConstraints = new Constraint[] {dsConstraint, nameConstraint};
      cc.conjoiner = Conjoiner.AND;

      QuerySpec query = new QuerySpec();
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.constraint = cc;
      ResultSet resultSet = QueryUtil.getData(querySvc, query);
      // No match returns null. When several match, only the first item, in result order, is
      // returned.
      if (resultSet.items.length == 0) {
         return null;
      }

      return (ManagedObjectReference) resultSet.items[0].resourceObject;
   }

   /**
    * To retrieve network ref from hub.
    *
    * @param hostRef
    * @param networkName
    * @param querySvc
    * @return
    * @throws Exception
    */
   public static ManagedObjectReference lookupNetworkRef(
         ManagedObjectReference hostRef, String networkName,
         DataService querySvc) throws Exception {

      // Built the same way as lookupDatastoreRef, but it uses the "allNetwork" relation and the
      // AnyNetwork target type.
      PropertyConstraint nameConstraint = new PropertyConstraint();
      nameConstraint.targetType = "AnyNetwork";
      nameConstraint.propertyName = "name";
      nameConstraint.comparator = Comparator.EQUALS;
      nameConstraint.comparableValue = networkName;

      RelationalConstraint nwConstraint = QueryUtil.createRelationalConstraint(
            "allNetwork", QueryUtil.createObjectIdentityConstraint(hostRef), true,
            "AnyNetwork");

      CompositeConstraint cc = new CompositeConstraint();
      cc.nestedConstraints = new Constraint[] {nwConstraint, nameConstraint};
      cc.conjoiner = Conjoiner.AND;

      QuerySpec query = new QuerySpec();
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.constraint = cc;
      ResultSet resultSet = QueryUtil.getData(querySvc, query);
      // No match returns null. Otherwise the first item is returned.
      if (resultSet.items.length == 0) {
         return null;
      }

      return (ManagedObjectReference) resultSet.items[0].resourceObject;
   }
   /**
    * Gets the last exit standby events (succeeded or failed) of the host.
    *
    * @param hostRef
    */
   public static Event[] getLastExitStandbyEvents(
                           ManagedObjectReference hostRef) throws Exception {
      // A null reference, or an EventManager that cannot be found, gives null after logging.
      // Callers cannot tell either case from an absent result.
      if (hostRef == null) {
         _logger.error("getLastStandbyEvents: Null moRef encountered.");
         return null;
      }

      EventManager eventManager = getEventManager(hostRef);
      if (eventManager == null) {
         _logger.error("Could not retrieve EventManager");
         return null;
      }

      ManagedObjectReference [] hostEntity = new ManagedObjectReference [] {
         hostRef
      };

      // Both failed and succeeded exits, plain and DRS variants, are requested, so the latest of
      // any of these can be compared later.
      String [] standByEvents = new String [] {
         EXIT_STANDBY_FAILED_EVENT,
         DRS_EXIT_STANDBY_FAILED_EVENT,
         EXIT_STANDBY_EVENT,
         DRS_EXIT_STANDBY_EVENT
      };

      // The filter pairs the single host entity with these event types for queryLastEvent.
      LastEventFilterSpec lastEventFilterSpec = new LastEventFilterSpec();
      lastEventFilterSpec.entity = hostEntity;
      lastEventFilterSpec.type = standByEvents;
      return eventManager.queryLastEvent(lastEventFilterSpec);
   }

   /**
    * Gets the EventManager for vc
    *
    * @param hostRef
    * @return EventManager
    */
   public static EventManager getEventManager(ManagedObjectReference hostRef)
                                                               throws Exception {
      // The chain runs from server GUID to VcService, then to ServiceInstanceContent, then to the
      // EventManager reference. A null at any step is logged and returns null.
      if (hostRef == null) {
         _logger.error("getEventManager: Null moRef encountered.");
         return null;
      }

      VcService service = VimSessionUtil.getService(hostRef.getServerGuid());
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }

      ServiceInstanceContent serviceContent = service.getServiceInstanceContent();
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         return null;
      }

      return (EventManager) ManagedObjectUtil.getManagedObject(serviceContent.getEventManager());
   }

   /**
    * Gets the host standby info from VC events
    *
    * @param hostRef
    * @return
    */
   public static HostStandbyInfo getHostStandbyInfo(
                           ManagedObjectReference hostRef) throws Exception {
      Event [] lastExitStandbyEvents = getLastExitStandbyEvents(hostRef);
      // A null array (lookup failure) and an empty one (no events) both give null, so callers see
      // the same outcome for both.
      if (lastExitStandbyEvents == null || lastExitStandbyEvents.length == 0) {
         return null;
      }

      // Sort the events in ascending order based on creation time
      Arrays.sort(lastExitStandbyEvents, new java.util.Comparator<Event>() {
         @Override
         public int compare(Event e1, Event e2) {
            return e1.createdTime.compareTo(e2.createdTime);
         }
      });

      // Get last event
      Event mostRecentEvent = lastExitStandbyEvents[lastExitStandbyEvents.length - 1];

      HostStandbyInfo standByInfo = new HostStandbyInfo();
      // The exit time comes from the newest event, whether that exit succeeded or failed.
      standByInfo.lastTimeExit = mostRecentEvent.createdTime.getTime();

      // Only the two succeeded event classes count as success. Either failed event type sets
      // lastExitSucceeded to false.
      if (mostRecentEvent instanceof DrsExitedStandbyModeEvent ||
          mostRecentEvent instanceof ExitedStandbyModeEvent) {
         standByInfo.lastExitSucceeded = true;
      } else {
         standByInfo.lastExitSucceeded = false;
      }

      return standByInfo;
   }

   /**
    * Return name-localized PowerPolicy
    *
    * @param targetPolicy PowerPolicy object
    * @return localized
    */
   public static PowerSystem.PowerPolicy localizePowerPolicy(PowerSystem.PowerPolicy targetPolicy) {
      if (targetPolicy == null) {
         return null;
      }

      // A new policy is built, so the input is left unchanged. The key is copied as is, and the
      // three text fields are passed through localization.
      PowerSystem.PowerPolicy result = new PowerSystem.PowerPolicy();
      result.key = targetPolicy.key;

      result.description = LocalizationUtil
            .getLocalizedMessage(targetPolicy.description);
      result.name = LocalizationUtil.getLocalizedMessage(targetPolicy.name);
      result.shortName = LocalizationUtil.getLocalizedMessage(targetPolicy.shortName);

      return result;
   }

   /**
    * Checks if the esx version is at least 4.0
    *
    * @param version Version string
    * @return true if the esx version is at least 4.0, false otherwise.
    */
   public static boolean isEsxVersion40OrHigher(String version) {
      if(version == null) {
         return false;
      }

      // The string "e.x.p" is accepted outright. Otherwise only the first character of the first
      // component is tested: "4.0" and "5.5" pass, "3.5" fails, and ".5" fails because its first
      // component is empty.
      String [] versionNumbers = version.split("\\.");

      return ("e.x.p".equals(version) ||
              (versionNumbers.length > 0 && !versionNumbers[0].equals("") && versionNumbers[0].charAt(0) >= '4'));
   }


   /**
    * Checks if the esx version is at least 4.1
    *
    * @param version Version string
    * @return true if the esx version is at least 4.1, false otherwise.
    */
   public static boolean isEsxVersion41OrHigher(String version) {
      if (version == null)
         return false;

      // A version must first pass the 4.0 test. It then needs a second component starting at '1'
      // or higher, or a first component starting above '4'. For example, "4.0" fails, "4.1"
      // passes, and "5.0" passes on its first character. "e.x.p" passes because 'x' sorts above
      // '1'.
      if (isEsxVersion40OrHigher(version)) {
         String [] versionNumbers = version.split("\\.");
         return ( (versionNumbers.length >= 2 && versionNumbers[0] != "" && versionNumbers[1].length() > 0 && versionNumbers[1].charAt(0) >= '1')
               || (versionNumbers[0].length() > 0 && versionNumbers[0].charAt(0) > '4'));
      } else
         return false;
   }

   /**
    * @param esxVersion - current esx version
    * @param comparedVersion - compared version
    * @return true if the comparedVersion is same or lower than esxVersion
    * @throws java.lang.IllegalArgumentException
    *          if either esxVersion or comparedVersion are invalid
    */
   public static boolean isEsxVersionEqualOrHigher(String esxVersion, String comparedVersion) throws IllegalArgumentException {
      // Both inputs must match VERSION_VALIDATOR; otherwise an IllegalArgumentException without a
      // message is thrown after logging. A null input throws a NullPointerException inside
      // validateVersion instead.
      if (!Util.validateVersion(esxVersion)) {
         _logger.error("Invalid format for host version parameter");
         throw new IllegalArgumentException();
      }
      if (!Util.validateVersion(comparedVersion)) {
         _logger.error("Invalid format for compare version parameter");
         throw new IllegalArgumentException();
      }
      // Identical strings return true without parsing.
      if (esxVersion.equals(comparedVersion)) {
         return true;
      }

      String[] esxVerArr = esxVersion.split(VERSION_DELIMITER);
      String[] compVerArr = comparedVersion.split(VERSION_DELIMITER);
      // Components are compared numerically up to the longer length, and a missing component
      // counts as 0. For example, "6" against "6.0" is equal, so true. "6.10" against "6.9" gives
      // 10 > 9, so true. "6.5" against "6.5.1" gives 0 < 1, so false. A digit group too large for
      // an int throws NumberFormatException.
      int maxLen = esxVerArr.length > compVerArr.length? esxVerArr.length : compVerArr.length;
      int i = 0;
      while (i < maxLen) {
         int esxVersionPartInt = i < esxVerArr.length? Integer.parseInt(esxVerArr[i]) : 0;
         int compVersionPartInt = i < compVerArr.length? Integer.parseInt(compVerArr[i]) : 0;
         if (esxVersionPartInt != compVersionPartInt) {
            return (esxVersionPartInt > compVersionPartInt);
         }
         i++;
      }

      // Every component is equal after padding, so esxVersion is at least comparedVersion.
      return true;
   }

   public static boolean validateVersion(String version) {
      // The match must cover the whole string. A null version throws a NullPointerException.
      return version.matches(VERSION_VALIDATOR);
   }


   /**
    * Gets the connection state for a given host.
    *
    * @param hostRef The host reference.
    * @return The connection state {@link com.vmware.vim.binding.vim.HostSystem.ConnectionState}
    *    of the given host.
    */
   public static HostSystem.ConnectionState getConnectionStateForHost(ManagedObjectReference hostRef, DataService dataService) throws Exception {
      // The runtime.connectionState property is read through the data service and cast to the
      // ConnectionState enum.
      return (HostSystem.ConnectionState) QueryUtil.getProperty(dataService, hostRef, "runtime.connectionState");
   }

   /**
    * Tests if the host is connected and the provided privileges are
    * available for it.
    *
    * @param hostRef Ref to the host to be checked.
    * @param privilegeIds Privileges that need to be checked against the host.
    * @return True if the host is connected and the privileges are available, false otherwise.
    */
   public static boolean checkHostAvailability(ManagedObjectReference hostRef, String[] privilegeIds, DataService dataService, LegacyAuthorizationService authService) {
      // The method starts false and becomes true only when the host is connected and the privilege
      // check also returns true.
      boolean available = false;

      try {
         HostSystem.ConnectionState connectionState = Util.getConnectionStateForHost(hostRef, dataService);

         if (connectionState == HostSystem.ConnectionState.connected) {
            available = true;
         }

         // Privileges are checked only for a connected host. A disconnected host returns false
         // without calling the authorization service.
         if (available) {
            available = authService.checkPrivileges(new ManagedObjectReference[]{hostRef}, privilegeIds);
         }

      } catch (Exception ex) {
         // Any exception, including one from the privilege check, is logged at fatal level and
         // reported as unavailable instead of being thrown.
         _logger.fatal("Exception caught when retrieving data for " + hostRef.getValue(), ex);
         available = false;
      }

      return available;
   }

   public static ActiveDirectoryAuthentication getActiveDirectoryAuthentication(ManagedObjectReference hostRef, QueryExecutor queryExecutor)
   throws Exception {
      // This reads supportedStore from the host's authentication manager, reached through
      // configManager.authenticationManager. A null or empty answer returns null.
      PropertyValue[] pv = queryExecutor.getPropertiesForRelatedObjects(
         hostRef, "configManager.authenticationManager",
         null, new String[] { "supportedStore" });

      if (ArrayUtil.isNullOrEmpty(pv)) {
         return null;
      }

      // Only the first property value is used, and it is taken as the array of store references.
      ManagedObjectReference[] supportedStores = (ManagedObjectReference[]) (ManagedObjectReference[]) pv[0].value;

      // The first store whose type is HostActiveDirectoryAuthentication is resolved and returned.
      // If none matches, the method returns null.
      for (ManagedObjectReference mor : supportedStores) {
         if (ManagedObjectUtil.isOfType(mor, "HostActiveDirectoryAuthentication")) {
            return (ActiveDirectoryAuthentication) ManagedObjectUtil.getManagedObject(mor);
         }
      }

      return null;
   }
}
