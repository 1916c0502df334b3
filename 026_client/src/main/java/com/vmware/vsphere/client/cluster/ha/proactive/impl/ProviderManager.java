/*
 * Builds the list of health update providers for one cluster from the helper's health update
 * manager. initialize asks the manager for every provider id, keeps those that monitor the cluster
 * and records each one's name, whether a filter exists and the filter; getValidProviders returns
 * the list from the last initialize.
 */
package com.vmware.vsphere.client.cluster.ha.proactive.impl;

import com.vmware.vim.binding.vim.HealthUpdateManager;
import com.vmware.vsphere.client.cluster.ha.proactive.ProviderModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The health update providers of a cluster: those registered with the server's health update
 * manager that monitor the cluster, each with its filter for the cluster.
 */
public class ProviderManager {
   private static final Log _logger = LogFactory.getLog(ProviderManager.class);

   private final InfraHelper _infraHelper;
   private final List<ProviderModel> _validProviders = new ArrayList<ProviderModel>();

   public ProviderManager(InfraHelper infraHelper) {
      Validate.notNull(infraHelper);
      _infraHelper = infraHelper;
   }

   /**
    * Reads the providers from the health update manager; none when the server has no manager.
    */
   public ProviderManager initialize() throws Exception {
      // Clearing first makes a repeated initialize replace the list rather than append to it.
      _validProviders.clear();
      // With no health update manager, or a null provider list below, the list stays empty instead
      // of failing.
      if (!_infraHelper.isReady()) {
         return this;
      }
      HealthUpdateManager hm = _infraHelper.getHealthManager();
      String[] providerIds = hm.queryProviderList();
      if (providerIds == null) {
         return this;
      }
      FilterManager filterManager = new FilterManager(_infraHelper);
      for (String providerId : providerIds) {
         if (!hm.hasMonitoredEntity(providerId, _infraHelper.getClusterRef())) {
            _logger.debug("Provider " + providerId + " does not monitor the cluster.");
            continue;
         }
         ProviderModel provider = new ProviderModel();
         provider.idProvider = providerId;
         provider.nameProvider = hm.queryProviderName(providerId);
         // One filter manager serves every provider, so it is reset and set to each provider
         // before its filter is read.
         filterManager.reset().setProvider(providerId);
         provider.isFiltered = filterManager.checkFilterExists();
         provider.filter = filterManager.getFilter();
         // Only an existing filter gets the provider's name copied onto it.
         if (provider.filter != null) {
            provider.filter.providerName = provider.nameProvider;
         }
         _validProviders.add(provider);
      }
      return this;
   }

   public ProviderModel[] getValidProviders() {
      // toArray gives a new array, so callers can change it without touching the kept list.
      return _validProviders.toArray(new ProviderModel[_validProviders.size()]);
   }
}
