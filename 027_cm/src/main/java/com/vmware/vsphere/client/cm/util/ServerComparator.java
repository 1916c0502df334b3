/*
 * Orders servers for a query's sort criteria. For each ordering spec in turn, and each property
 * name within it, both servers' values are fetched through the extractor and compared with a
 * type-specific rule; the first non-zero result decides, inverted unless the spec is ascending. A
 * server missing a value sorts after one that has it in ascending order and before it otherwise.
 * Every comparison queries the extractor twice per property it reaches.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.vim.cloudvm.SystemStats;
import com.vmware.vsphere.client.cm.HealthState;
import com.vmware.vsphere.client.cm.VmInfo;

import java.util.Comparator;

/**
 * Compares two vCenter servers by a given criterion.
 *
 * It internally obtains a certain property for both servers and compares those properties.
 */
public final class ServerComparator implements Comparator<InternalServerInfo> {
   private final OrderingCriteria _orderingCriteria;
   private final ServerPropertyValueExtractor _serverValueExtractor;

   /**
    * Constructor.
    *
    * @param orderingCriteria conditions by which the servers will be ordered
    * @param serverValueExtractor extractor for the properties by which the servers will be compared
    */
   public ServerComparator(OrderingCriteria orderingCriteria,
         ServerPropertyValueExtractor serverValueExtractor) {
      _orderingCriteria = orderingCriteria;
      _serverValueExtractor = serverValueExtractor;
   }

   @Override
    public int compare(InternalServerInfo server1, InternalServerInfo server2) {
       int result;

       // Specs are checked in order, so earlier ones take priority and later ones only break ties.
       for(OrderingPropertySpec orderingProperty : _orderingCriteria.orderingProperties) {

          for(String propertyName : orderingProperty.propertyNames) {
             Object prop1 = extractServerPropertyValue(server1, propertyName);
             Object prop2 = extractServerPropertyValue(server2, propertyName);
             result = 0;

             // When both values are null the property is a tie and the next one is tried.
             if (prop1 != null || prop2 != null) {
                if (prop1 == null) {
                   result = 1;
                } else if (prop2 == null) {
                   result = -1;
                } else if (prop1 instanceof HealthState) {
                   result = compareByHealth((HealthState) prop1, (HealthState) prop2);
                } else if (prop1 instanceof Comparable) {
                   result = ((Comparable) prop1).compareTo(prop2);
                } else if (prop1 instanceof SystemStats) {
                   result = compareByUptime((SystemStats) prop1, (SystemStats) prop2);
                } else if (prop1 instanceof VmInfo) {
                   result = compareByVm((VmInfo) prop1, (VmInfo) prop2);
                } else {
                   // There is no knowledge for comparison for this type, we fall back to string
                   // comparison.
                   result = prop1.toString().compareToIgnoreCase(prop2.toString());
                }

                if (result != 0) {
                   // For example, a result of -1 stays -1 for ascending order and becomes 1 for
                   // any other sort type.
                   return orderingProperty.orderingType == SortType.ASCENDING ? result : -result;
                }
             }
          }
       }

       return 0;
    }

   private int compareByHealth(HealthState health1, HealthState health2) {
      return HealthStateComparator.getInstance().compare(health1, health2);
   }

   private int compareByUptime(SystemStats sysStats1, SystemStats sysStats2) {
      // Uptimes are compared numerically, so a shorter uptime comes first in ascending order.
      return Double.compare(sysStats1.uptime, sysStats2.uptime);
   }

   private int compareByVm(VmInfo vm1, VmInfo vm2) {
      // Case-sensitive comparison of VM names, unlike the case-insensitive string fallback.
      return vm1.name.compareTo(vm2.name);
   }

   private Object extractServerPropertyValue(InternalServerInfo server, String propertyName) {
      // The extractor is asked for one server and one property, so the value sits at row 0, column
      // 0.
      return _serverValueExtractor.getValues(
            new InternalServerInfo[] {server},
            new String[] {propertyName})[0][0];
   }
}
