/*
 * Keeps the enabled state of each plugin package. The states are persisted through a
 * PersistenceService as one string under a fixed key, and the decoded array is cached in the
 * user's session. Reads try the session cache first and go to the store only when a VC user is
 * logged in. Writes load the current states the same way, merge the given ones in by package
 * reference, refresh the cache, then write the whole list back.
 */
package com.vmware.vsphere.client.admin;

import com.vmware.vise.extensionfw.ExtensionPersistenceProvider;
import com.vmware.vise.extensionfw.PluginPackageStateInfo;
import com.vmware.vise.store.GroupPermission;
import com.vmware.vise.store.OperationResult;
import com.vmware.vise.store.Permission;
import com.vmware.vise.store.PersistenceService;
import com.vmware.vise.store.UserData;
import com.vmware.vise.store.UserDataMetadata;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Implementation of {@link ExtensionPersistenceProvider} which stores the
 * persisted extension information on vSphere Client server side.
 * </p>
 * <p>
 * The implementation uses {@link PersistenceService} in order to store and
 * retrieve the persisted states of the extensions.
 * </p>
 */
public class VcExtensionPersistenceProvider implements
      ExtensionPersistenceProvider {

   private final PersistenceService _persistenceService;

   private final static String PACKAGE_STATES          = "client.package.states";
   /**
    * Session attribute that holds the decoded array; once it is set, reads in this session no
    * longer touch the store.
    */
   private static final String SESSION_PACKAGES_STATES = "vcPackageStates";

   /**
    * @param persistenceService
    *           The service used to store the package states. Cannot be null.
    */
   public VcExtensionPersistenceProvider(PersistenceService persistenceService) {
      ValidationUtil.paramsNotNull(persistenceService);
      _persistenceService = persistenceService;
   }

   @Override
   public PluginPackageStateInfo[] getPackageStates() throws Exception {

      PluginPackageStateInfo[] ppsInfos = (PluginPackageStateInfo[]) SessionUtil
            .getData(SESSION_PACKAGES_STATES);
      if (ppsInfos != null) {
         return ppsInfos;
      }

      // check if there is a valid VC session
      if (VimSessionUtil.getData("USER_NAME") == null) {
         // This empty result is not cached, so a later call made after a VC login still reads the
         // store.
         return new PluginPackageStateInfo[0];
      }

      String query = getQueryId();

      OperationResult op = _persistenceService.getUserData(query, null, null);
      // A missing result, or one that is not UserData, leaves the states null; they become an
      // empty array below.
      if (op != null && op.result instanceof UserData) {
         UserData userData = (UserData) op.result;
         ppsInfos = deserializePackageInfo((String) userData.value);
      }

      if (ppsInfos == null) {
         ppsInfos = new PluginPackageStateInfo[0];
      }

      // Even an empty array is cached, so the store is not queried again in this session.
      SessionUtil.setData(SESSION_PACKAGES_STATES, ppsInfos);

      return ppsInfos;
   }

   @Override
   public void setPackageStates(PluginPackageStateInfo[] pluginPackageStateInfos)
         throws Exception {

      if (pluginPackageStateInfos == null) {
         return;
      }

      // Loading through getPackageStates also fills the session cache. The entries of the returned
      // array are the same objects that processPackage then updates in place.
      PluginPackageStateInfo[] states = getPackageStates();

      List<PluginPackageStateInfo> currentPackageStates = null;

      if (states != null) {
         currentPackageStates = new ArrayList<PluginPackageStateInfo>(
               Arrays.asList(states));
      }

      if (currentPackageStates == null) {
         currentPackageStates = new ArrayList<PluginPackageStateInfo>();
      }

      for (PluginPackageStateInfo ppsi : pluginPackageStateInfos) {
         processPackage(ppsi, currentPackageStates);
      }

      // Update persisted data
      UserData ud = new UserData();
      ud.metadata = new UserDataMetadata();
      ud.metadata.uid = getQueryId();
      GroupPermission gp = new GroupPermission();

      ud.sharedPermissions = new Permission[] { gp };
      PluginPackageStateInfo[] ppsInfos = currentPackageStates
            .toArray(new PluginPackageStateInfo[0]);
      ud.value = serializePackageInfo(ppsInfos);

      // The cache is replaced before the store is written, so if setUserData throws, this session
      // already sees the new states.
      SessionUtil.setData(SESSION_PACKAGES_STATES, ppsInfos);

      _persistenceService.setUserData(ud, false, null);

   }

   // helper method for merging latest package states with the persisted ones
   private void processPackage(PluginPackageStateInfo ppsi,
         List<PluginPackageStateInfo> ppsInfos) {
      // Packages are matched by reference equality. Only the first match has its state
      // overwritten; with no match, the given info is appended. If two given infos share a
      // reference, the first is appended and the second then overwrites its state.
      boolean packageFound = false;
      for (PluginPackageStateInfo ppsInfo : ppsInfos) {
         if (ppsi.getPackageRef().equals(ppsInfo.getPackageRef())) {
            packageFound = true;
            ppsInfo.setState(ppsi.getState());
            break;
         }
      }

      if (!packageFound) {
         ppsInfos.add(ppsi);
      }

   }

   /**
    * <p>
    * Returns the id of the user data provider for client plugins.
    * </p>
    * 
    * @return the user data provider id
    */
   private String getQueryId() {
      return PACKAGE_STATES;
   }

   private String serializePackageInfo(PluginPackageStateInfo[] ppsi) {
      StringBuilder sb = new StringBuilder();
      // Each entry becomes id:version:state, for example id "a", version "1.0", enabled gives
      // "a:1.0:true". Entries are joined with commas, and an empty array gives an empty string.
      for (PluginPackageStateInfo si : ppsi) {
         sb.append(si.getPackageRef().getId() + ":"
               + si.getPackageRef().getVersion() + ":" + si.getState());
         sb.append(",");
      }

      if (sb.length() > 0) {
         sb.deleteCharAt(sb.length() - 1); // delete the last ","
      }
      return sb.toString();
   }

   private PluginPackageStateInfo[] deserializePackageInfo(
         String serializedString) {
      // Empty segments are skipped, so an empty stored string decodes to an empty array. There is
      // no escaping, so ids and versions containing ':' or ',' do not survive the round trip.
      String[] allPackageInfos = serializedString.split(",");
      List<PluginPackageStateInfo> ppsi = new ArrayList<PluginPackageStateInfo>();
      for (String packageInfo : allPackageInfos) {
         if (packageInfo.isEmpty()) {
            continue;
         }
         // Each segment needs at least three parts; with fewer, indexing throws
         // ArrayIndexOutOfBoundsException.
         String[] split = packageInfo.split(":");
         // packageinfo contains 3 parts - id, version, enable/disable flag
         IdVersionPair idVersionPair = new IdVersionPair(split[0], split[1]);
         PluginPackageStateInfo si = new PluginPackageStateInfo();
         si.setPackageRef(idVersionPair);
         // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
         // reads as disabled.
         si.setState(Boolean.parseBoolean(split[2]));
         ppsi.add(si);
      }

      return ppsi.toArray(new PluginPackageStateInfo[0]);
   }

}
