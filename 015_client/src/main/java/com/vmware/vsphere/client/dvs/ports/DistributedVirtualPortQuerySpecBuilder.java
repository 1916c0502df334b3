/*
 * Builds a QuerySpec for the DVPort data adapter through chained setters, each storing one value
 * and returning the builder, with build() called last. build() checks the switch and property
 * names, packs the filters into a DistributedVirtualPortFilterSpec, and wraps it as the only
 * parameter of a single DVPort property spec. The adapter picks that spec by its DVPort type and
 * finds the filter by its class.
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
import com.vmware.vise.util.ArrayUtil;

public final class DistributedVirtualPortQuerySpecBuilder {
   /**
    * Must equal the type the adapter checks, or its getData skips the property spec and leaves
    * that result set null.
    */
   private final static String DVPORT_TYPE = "DVPort";
   /**
    * The adapter finds the filter by its class, not by this parameter name.
    */
   private final static String DVPORT_FILTER = "portFilterCriteria";

   private String _name;
   private String[] _properties;
   private ManagedObjectReference _dvsRef;
   private ManagedObjectReference[] _portgroups;
   private ManagedObjectReference[] _hosts;
   private ManagedObjectReference[] _vms;
   private PortCriteria _portCriteria;
   /**
    * Boxed so that null means unset; build() copies these four into a new criteria only when at
    * least one is non-null.
    */
   private Boolean _connected;
   private Boolean _inside;
   private String[] _portKey;
   private String[] _portgroupKey;

   public DistributedVirtualPortQuerySpecBuilder queryName(String name) {
      _name = name;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         propertyNames(String... properties) {
      // Replaces any earlier names; build() rejects a null or empty array.
      _properties = properties;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder dvs(ManagedObjectReference dvsRef) {
      _dvsRef = dvsRef;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterPortgroups(ManagedObjectReference[] portgroups) {
      _portgroups = portgroups;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterHosts(ManagedObjectReference[] hosts) {
      _hosts = hosts;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterVms(ManagedObjectReference[] vms) {
      _vms = vms;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterCriteria(PortCriteria portCriteria) {
      // A whole criteria cannot be combined with any of the four single criteria setters; build()
      // throws if both are given.
      _portCriteria = portCriteria;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterConnected(boolean connected) {
      _connected = connected;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterInside(boolean inside) {
      _inside = inside;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterPortgroupKey(String[] portgroupKey) {
      _portgroupKey = portgroupKey;
      return this;
   }

   public DistributedVirtualPortQuerySpecBuilder
         filterPortKey(String[] portKey) {
      _portKey = portKey;
      return this;
   }

   public QuerySpec build() {
      if (_dvsRef == null) {
         throw new IllegalStateException("Property cannot be null: dvs");
      }

      if (ArrayUtil.isNullOrEmpty(_properties)) {
         throw new IllegalStateException(
               "Property not initialized: propertyNames");
      }

      // A value of false still counts as specified, since only null means unset.
      boolean isPortCriteriaParmeterSpecified =
            _connected != null || _inside != null ||
                  _portgroupKey != null || _portKey != null;

      DistributedVirtualPortFilterSpec filter = new DistributedVirtualPortFilterSpec();
      filter.dvs = _dvsRef;
      filter.hosts = _hosts;
      filter.vms = _vms;
      filter.portgroups = _portgroups;
      if (_portCriteria != null) {
         if (isPortCriteriaParmeterSpecified) {
            throw new IllegalStateException("Cannot specify both portCriteria"
                  + " and filter parameter from the portCriteria.");
         }
         filter.portCriteria = _portCriteria;
      } else if (isPortCriteriaParmeterSpecified) {
         filter.portCriteria = new PortCriteria();
         filter.portCriteria.connected = _connected;
         filter.portCriteria.inside = _inside;
         filter.portCriteria.portgroupKey = _portgroupKey;
         filter.portCriteria.portKey = _portKey;
      }

      // The constraint only targets the DVPort type; the actual filtering comes from the parameter
      // below.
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
      // An empty ResultSpec leaves maxResultCount and offset null, so the adapter fetches every
      // matched key from the start, in batches of 500.
      querySpec.resultSpec = new ResultSpec();
      querySpec.name = _name;
      return querySpec;
   }
}
