/*
 * Turns VASA provider infos into display rows for a storage providers view. newInstance maps each
 * provider info to a StorageProviderItem, keeping the same order. Each row takes its priority and
 * active flag from the first array state entry only. The row uses localized strings for the state,
 * the active provider name and a missing URL.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore.vvol;

import com.vmware.vim.binding.vim.VimVasaProviderInfo;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
public class VvolStorageProvidersViewData {
   public StorageProviderItem[] storageProviderItems;

   public static VvolStorageProvidersViewData newInstance(
         VimVasaProviderInfo[] providerInfos) {
      VvolStorageProvidersViewData result = new VvolStorageProvidersViewData();

      // A null provider array yields an empty item array rather than null, so callers can iterate
      // over the result without a check.
      if (providerInfos == null) {
         result.storageProviderItems = new StorageProviderItem[0];
      } else {
         result.storageProviderItems =
               new StorageProviderItem[providerInfos.length];

         for (int i = 0; i < providerInfos.length; i++) {
            result.storageProviderItems[i] = StorageProviderItem.newInstance(providerInfos[i]);
         }
      }

      return result;
   }

   @Dto
   public static class StorageProviderItem {
      /**
       * These defaults remain when the provider info, its provider or its array states are absent.
       * The state field is still set, to the inactive text.
       */
      public int priority = 0;
      public String formattedPriority = "";
      public String formattedName = "";
      public String url = "";
      public String state = "";

      public static StorageProviderItem newInstance(VimVasaProviderInfo providerInfo) {
         StorageProviderItem result = new StorageProviderItem();

         boolean isActive = false;

         if (providerInfo != null && providerInfo.provider != null) {
            result.formattedName = providerInfo.provider.name;
            result.url = getStringValue(providerInfo.provider.url);

            // Only arrayState[0] is read; any further entries do not affect priority, name or
            // state.
            if (providerInfo.arrayState != null && providerInfo.arrayState.length > 0) {
               result.priority = providerInfo.arrayState[0].priority;
               result.formattedPriority = Integer.toString(result.priority);

               if (providerInfo.arrayState[0].active) {
                  isActive = true;
                  // For an active provider, the plain name is passed as an argument to the
                  // activeProviderName resource string, so the shown name's final form comes from
                  // that resource.
                  result.formattedName =
                        ModulesApiUtil.getString(
                              "datastore.monitor.storageProvidersView.activeProviderName",
                              result.formattedName);
               }
            }
         }

         result.state = isActive ?
               ModulesApiUtil.getString(
                     "datastore.monitor.storageProvidersView.active") :
                        ModulesApiUtil.getString(
                              "datastore.monitor.storageProvidersView.inactive");

         return result;
      }

      /**
       * A null URL is shown as the localized "na" string instead of null.
       */
      private static String getStringValue(String string) {
         return string != null ? string : ModulesApiUtil.getString("na");
      }
   }
}
