package com.vmware.vsphere.client.clusterui;

import com.vmware.vise.core.model.annotation.optional;

/**
 * Model object used to communicate errors that occurred during the validation
 * process to the client.
 */
public class ClusterValidationResult {
   /**
    * Codes the client uses to tell validation failures apart. Each constant's comment describes
    * the situation the user has to be told about or asked to resolve.
    */
   public enum ClusterValidationErrorTypes {
      /*
       * Let's say cluster A with resource pool B is on the wizard and this
       * validation error might to be sent to the client.
       * If the user turns off DRS in the wizard,
       * then all resource pools undeneath A (including B) are going to be
       * deleted ...along with it's vm-s. This would be destructive,
       * since user is unaware of it.
       *
       * So we should send a valiodation error to the client.
       *
       * The user might then turn DRS off and choose to move B under root rp
       * or to cancel and not remove DRS.
       */
      DRS_OFF_WITH_RESOURCE_POOLS,

      /*
       * When we create a cluster we wizard we might be able to reconfigure DPM to
       * make certain hosts that are standby active.
       *
       * This can't be done (standby->active) if the same try to activate is delivered.
       * So we have to fail.
       *
       * But the client has to be aware of this situation and send another try to add
       * the hosts so that the operation is completed successfully.
       */
      DPM_ON_WITH_HOSTS_STANDBY,

      /*
       * Indicates that the user can't apply configuration with both VM monitoring enabled (application or VM)
       * and FT/SMP-FT VMs.
       */
      HA_APD_PDL_WITH_FT_VMS
   }

   /**
    * A new result is valid until a validator sets this to false. The optional fields stay null on
    * a result where nothing set them.
    */
   public boolean isValid = true;

   /**
    * Optional, so a valid result can leave it null. Set it together with isValid = false so the
    * client can pick the matching case.
    */
   @optional
   public ClusterValidationErrorTypes errorCode;

   /**
    * The name of the property that returned invalid value
    */
   @optional
   public String invalidPropertyName;

   /**
    * Message describing why validation failed
    */
   @optional
   public String validationMessage;

   /**
    * Data that should be returned to the client for some types of errors
    */
   @optional
   public Object validationData;
}
