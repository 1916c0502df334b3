package com.vmware.vsphere.client.clusterui.model;

import com.vmware.vsphere.client.cluster.ha.proactive.ProviderModel;

/**
 * View model extending the ProviderModel with cluster specific stuff
 */
public class ClusterProviderModel extends ProviderModel {

   /**
    * Whether the provider has been enabled as part of the current configuration of the cluster
    */
   public Boolean isEnabled;

   /**
    * Copies the four provider fields. isEnabled is left null until the caller sets it.
    */
   public ClusterProviderModel(ProviderModel providerModel) {
      this.isFiltered = providerModel.isFiltered;
      this.idProvider = providerModel.idProvider;
      this.nameProvider = providerModel.nameProvider;
      this.filter = providerModel.filter;
   }

}
