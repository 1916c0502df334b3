/*
 * Orders DvsHostNicModel objects by name, placing null models and models with a null name before
 * named ones and treating any two of those as equal.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.util;

import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostNicModel;

import java.util.Comparator;

/**
 * Implementation for comparator to be used for sorting of list of DvsHostNicModel objects.
 *
 */
public class DvsHostNicModelComparator implements Comparator<DvsHostNicModel> {

   @Override
   public int compare(DvsHostNicModel host1, DvsHostNicModel host2) {
      if ((host1 == null || host1.name == null) && (host2 == null || host2.name == null)) {
         return 0;
      }
      if (host1 == null || host1.name == null) {
         return -1;
      }
      if (host2 == null || host2.name == null) {
         return 1;
      }

      // Plain String.compareTo, so the order is case-sensitive: "B" sorts before "a".
      return host1.name.compareTo(host2.name);
   }

}
