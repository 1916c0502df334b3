package com.vmware.vsphere.client.drs.model;

/**
 * Client model holding Drs prevented recommendation data
 */
public class PreventedRecommendation {

   /**
    * Any of these fields may be null. The setters store values without checks, and the host
    * comment calls it the source host.
    */
   private TargetNameData _targetHost;

   private TargetNameData _targetVm;

   /**
    * The datastore holding the disk named by _targetVmdk.
    */
   private TargetNameData _targetVmds;

   /**
    * Kept as a plain string, unlike the other targets, so it has no provider.
    */
   private String _targetVmdk;

   /**
    * Gets name of the source host (for loadbalancing vm migration case)
    */
   public TargetNameData getTargetHost() {
      return _targetHost;
   }

   /**
    * Sets name of the source host (for loadbalancing vm migration case)
    *
    * @param targetHost
    *           - name of the source host
    */
   public void setTargetHost(TargetNameData targetHost) {
      this._targetHost = targetHost;
   }

   /**
    * Gets Vm domain object
    */
   public TargetNameData getTargetVm() {
      return _targetVm;
   }

   /**
    * Sets Vm domain object
    *
    * @param targetVm
    *           - Vm domain object
    */
   public void setTargetVm(TargetNameData targetVm) {
      this._targetVm = targetVm;
   }

   /**
    * Gets the name (disk file) of the vm(dk)
    */
   public String getTargetVmdk() {
      return _targetVmdk;
   }

   /**
    * Sets the name (disk file) of the vm(dk)
    *
    * @param targetVmdk
    *           - the name (disk file) of the vm(dk)
    */
   public void setTargetVmdk(String targetVmdk) {
      this._targetVmdk = targetVmdk;
   }

   /**
    * Gets name of the vm(dk) datastore, usually displayed as a fault message
    * argument
    */
   public TargetNameData getTargetVmds() {
      return _targetVmds;
   }

   /**
    * Sets name of the vm(dk) datastore, usually displayed as a fault message
    * argument
    *
    * @param targetVmds
    *           - name of the vm(dk) datastore
    */
   public void setTargetVmds(TargetNameData targetVmds) {
      this._targetVmds = targetVmds;
   }
}
