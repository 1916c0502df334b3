/*
 * Assembles a QuerySpec that asks for DVPort properties of one distributed switch, with the port
 * filter carried as a parameter of its single PropertySpec. The setters only store values and
 * return the builder for chaining. build checks the mandatory fields and packs the host, VM and
 * portgroup filters into a port filter spec. It then either passes a whole PortCriteria through or
 * assembles one from the single criteria fields, but never both.
 */
package com.vmware.vsphere.client.dvs.ports;

import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vsphere.client.dvs.api.spec.DistributedVirtualPortFilterSpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Each build call creates new spec objects but stores the given arrays and criteria as they are,
 * without copying them.
 */
public final class DistributedVirtualPortQuerySpecBuilder {
   /**
    * Must equal the adapter's DV_PORT_TYPE, since getData answers only property specs of that
    * type.
    */
   private static final String DVPORT_TYPE = "DVPort";

   /**
    * Parameter name for the filter; the adapter finds the filter by its class, not by this name.
    */
   private static final String DVPORT_FILTER = "portFilterCriteria";

   // Optional
   private String _name;
   // Mandatory
   private String[] _properties;


   // mandatory
   private ManagedObjectReference _dvsRef;
   // optional
   private ManagedObjectReference[] _portgroups;
   // optional
   private ManagedObjectReference[] _hosts;
   // optional
   private ManagedObjectReference[] _vms;
   // optional
   private PortCriteria _portCriteria;
   // optional
   private Boolean _connected;
   // optional
   private Boolean _inside;
   // optional
   private String[] _portKey;
   // optional
   private String[] _portgroupKey;


   // Optional
   public DistributedVirtualPortQuerySpecBuilder queryName(final String name) {
      _name = name;
      return this;
   }

   // Mandatory
   public DistributedVirtualPortQuerySpecBuilder propertyNames(final String... properties) {
      _properties = properties;
      return this;
   }

   // Mandatory
   public DistributedVirtualPortQuerySpecBuilder dvs(final ManagedObjectReference dvsRef) {
      _dvsRef = dvsRef;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterPortgroups(
         final ManagedObjectReference[] portgroups) {
      _portgroups = portgroups;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterHosts(final ManagedObjectReference[] hosts) {
      _hosts = hosts;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterVms(final ManagedObjectReference[] vms) {
      _vms = vms;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterCriteria(final PortCriteria portCriteria) {
      _portCriteria = portCriteria;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterConnected(final boolean connected) {
      // Boxes the flag, so calling this, even with false, counts as a criteria field being set for
      // the conflict check in build.
      _connected = connected;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterInside(final boolean inside) {
      _inside = inside;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterPortgroupKey(final String[] portgroupKey) {
      // Passing a null array leaves this field unset for the conflict check in build.
      _portgroupKey = portgroupKey;
      return this;
   }

   // Optional
   public DistributedVirtualPortQuerySpecBuilder filterPortKey(final String[] portKey) {
      _portKey = portKey;
      return this;
   }


   /**
    * Throws IllegalStateException when the switch or the property names are missing, or when a
    * whole PortCriteria is combined with any single criteria field.
    */
   public QuerySpec build() {
      if (_dvsRef == null) {
         throw new IllegalStateException("Property cannot be null: dvs");
      }
      // ArrayUtils.isEmpty treats both null and a zero-length array as missing.
      if (ArrayUtils.isEmpty(_properties)) {
         throw new IllegalStateException("Property not initialized: propertyNames");
      }

      final boolean isPortCriteriaParmeterSpecified = _connected != null || _inside != null
            || _portgroupKey != null || _portKey != null;

      final DistributedVirtualPortFilterSpec filter = new DistributedVirtualPortFilterSpec();
      filter.dvs = _dvsRef;
      filter.hosts = _hosts;
      filter.vms = _vms;
      filter.portgroups = _portgroups;

      if (_portCriteria != null) {
         if (isPortCriteriaParmeterSpecified) {
            throw new IllegalStateException(
                  "Cannot specify both portCriteria and filter parameter from the portCriteria.");
         }
         filter.portCriteria = _portCriteria;
      } else if (isPortCriteriaParmeterSpecified) {
         // The assembled criteria holds only these four fields. Hosts, portgroups and VMs stay on
         // the filter spec, and the adapter merges them into the criteria later.
         filter.portCriteria = new PortCriteria();
         filter.portCriteria.connected = _connected;
         filter.portCriteria.inside = _inside;
         filter.portCriteria.portgroupKey = _portgroupKey;
         filter.portCriteria.portKey = _portKey;
      }

      Constraint constraint = new Constraint();
      constraint.targetType = DVPORT_TYPE;

      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.propertyName = DVPORT_FILTER;
      paramSpec.parameter = filter;

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = _properties;
      propertySpec.parameters = new ParameterSpec[] { paramSpec };
      propertySpec.type = DVPORT_TYPE;

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      // An empty ResultSpec leaves offset and maxResultCount null, so the adapter returns all
      // matching ports starting from the first key.
      querySpec.resultSpec = new ResultSpec();
      // The name stays null unless queryName was called, and the adapter copies it onto the
      // matching result set.
      querySpec.name = _name;
      return querySpec;
   }
}
