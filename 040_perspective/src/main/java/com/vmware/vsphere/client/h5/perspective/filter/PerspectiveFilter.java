/*
 * Removes from the framework's extension list every extension whose id is disabled for the user of
 * the current session, but only while the perspective UI feature is on. apply checks the feature
 * flag first, then looks for a set of disabled ids cached in the session, and a cached set means
 * the service is not called. If nothing is cached, it reads the session user name, loads that
 * user's UiRestriction from PerspectiveService and caches the result. On a null restriction, an
 * empty result or a failure it caches an empty set instead, so later calls in the same session
 * skip the service.
 */
package com.vmware.vsphere.client.h5.perspective.filter;

import com.google.common.collect.Sets;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.h5.perspective.model.UiRestriction;
import com.vmware.vsphere.client.h5.perspective.services.PerspectiveService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implement ExtensionFilters for filtering extensions from the Extensibility framework
 * based on the perspectives assigned to the active user. Extensions that will be filtered out are
 * the disabled extension ids common to those perspectives; they are cached in the session.
 */
public class PerspectiveFilter implements ExtensionObjectFilter {
   private static final Log logger = LogFactory.getLog(PerspectiveFilter.class);
   /**
    * Session key for the cached set: a missing value means not loaded yet, and an empty set means
    * loaded with nothing to hide.
    */
   private static final String DISABLED_EXTENSION_IDS_SESSION_KEY = "perspective";

   private final PerspectiveService perspectiveService;
   private final FeatureStateService featureStateService;

   public PerspectiveFilter(PerspectiveService perspectiveService,
                            FeatureStateService featureStateService) {
      this.perspectiveService = perspectiveService;
      this.featureStateService = featureStateService;
   }

   @Override
   public boolean returnsInstantly() {
      return true;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      // apply never reads filterContext, because all its input comes from the session.
      return new PropertyInfo[0];
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      return new PropertyInfo[0];
   }

   @Override
   public List<ExtensionInfo> apply(List<ExtensionInfo> extensionInfos, Map<String, Object> filterContext) {
      // An error while checking the feature flag counts as the feature being off: it is logged and
      // the list is returned unfiltered.
      try {
         if (!this.featureStateService.isEnabled(Feature.h5uiPerspectiveUi)) {
            return extensionInfos;
         }
      } catch (Exception e) {
         logger.error(e);
         return extensionInfos;
      }

      Set<String> disabledExtensionIds = getDisabledExtensionIdsFromSession();
      // An empty cached set returns the caller's own list, so nothing is copied.
      if (disabledExtensionIds != null) {
         return (!disabledExtensionIds.isEmpty()) ?
            filterExtensions(extensionInfos, disabledExtensionIds) :
            extensionInfos;
      }

      String activeUserUsername = getActiveUserUsernameFromSession();
      // Nothing is cached on this path, so every later call tries the lookup again until a user
      // name appears in the session.
      if (activeUserUsername == null || activeUserUsername.isEmpty()) {
         logger.warn("It seems there is no active session so the Perspective UI ExtensionObjectFilter will not be applied.");
         return extensionInfos;
      }

      try {
         UiRestriction uiRestriction = this.perspectiveService.loadUiRestrictionForAssignee(activeUserUsername);
         if (uiRestriction == null) {
            // The empty set is cached so the next call returns early at the cache check and does
            // not query the service again.
            setEmptyDisabledExtensionIdsToSession();
            return extensionInfos;
         }

         disabledExtensionIds = uiRestriction.getDisabledExtensionIds();
         if (disabledExtensionIds != null && !disabledExtensionIds.isEmpty()) {
            setDisabledExtensionIdsToSession(disabledExtensionIds);
            return filterExtensions(extensionInfos, disabledExtensionIds);
         } else {
            setEmptyDisabledExtensionIdsToSession();
            return extensionInfos;
         }
      }
      catch (Exception e) {
         logger.error(String.format("Failed to load the perspective for assignee '%s'.", activeUserUsername), e);
         // Failures are cached as empty too, so for the rest of the session nothing is filtered
         // and the load is not retried.
         setEmptyDisabledExtensionIdsToSession();
         return extensionInfos;
      }
   }

   private static String getActiveUserUsernameFromSession() {
      return (String) SessionUtil.getData("USER_NAME");
   }

   private static Set<String> getDisabledExtensionIdsFromSession() {
      // The cast assumes the value under this key is a Set<String>, which is what both setters
      // below store.
      return (Set<String>) SessionUtil.getData(DISABLED_EXTENSION_IDS_SESSION_KEY);
   }

   private static void setDisabledExtensionIdsToSession(Set<String> disabledExtensionIds) {
      SessionUtil.setData(DISABLED_EXTENSION_IDS_SESSION_KEY, disabledExtensionIds);
   }

   private static void setEmptyDisabledExtensionIdsToSession() {
      SessionUtil.setData(DISABLED_EXTENSION_IDS_SESSION_KEY, Sets.newHashSet());
   }

   /**
    * Builds a new list in input order and leaves the input untouched, e.g. ids [a, b, c] with {b}
    * disabled give [a, c].
    */
   private static List<ExtensionInfo> filterExtensions(List<ExtensionInfo> extensionInfos,
                                                       Set<String> disabledExtensionIds) {
      List<ExtensionInfo> filteredExtensions = new ArrayList<>();

      for (ExtensionInfo extensionInfo : extensionInfos) {
         if (!disabledExtensionIds.contains(extensionInfo.getId())) {
            filteredExtensions.add(extensionInfo);
         }
      }

      return filteredExtensions;
   }
}
