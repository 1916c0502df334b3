package com.vmware.vsphere.client.h5.network.dvs.upgrade;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.util.PropertyChangeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.dvs.api.spec.DvsApplyProductSpecCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeSpec;
import com.vmware.vsphere.client.dvs.api.spec.LacpUpgradeSpec;
import com.vmware.vsphere.client.h5.network.dvs.upgrade.model.DvsUpgradeWizardSpec;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the upgrade wizard in a fixed order: product spec first, then NIOC, then LACP. Each later
 * step runs only if the step before it reported no error.
 */
public class DvsUpgradeMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(DvsUpgradeMutationProvider.class);

   private final MutationService _mutationService;
   private final QueryExecutor _queryExecutor;

   public DvsUpgradeMutationProvider(final MutationService mutationService,
         QueryExecutor queryExecutor) {
	   _mutationService = mutationService;
      _queryExecutor = queryExecutor;

   }

   /**
    * Returns the result of the last step that ran. An exception from any step, including a wait,
    * ends the chain.
    */
   public OperationResult apply(ManagedObjectReference dvsRef, DvsUpgradeWizardSpec spec) {

      OperationResult dvsUpgradeResult;

      try {

         DvsUpgradeSpecBuilder specBuilder = new DvsUpgradeSpecBuilder();

         // We always have to upgrade distributed virtual switch ProductSpec
         // then upgrade the NIOC and LACP modules
         DvsApplyProductSpecCommandSpec commandSpec = specBuilder.buildDvsUpgradeCommandSpec(dvsRef, spec);

         // Tracks the dvs config version so that the following steps can wait
         // for the previous reconfiguration to complete (only on pre-6.5 VCs).
         DvsConfigChangeListener changeListener = new DvsConfigChangeListener(dvsRef, _queryExecutor);

         // Remember the current dvs config version
         changeListener.resetConfigVersion();
         
         // Start the upgrade process to the get dvs version updated accordingly
         dvsUpgradeResult = _mutationService.apply(dvsRef, commandSpec);

         // If we will have to upgrade dvs to distributed ports with advanced resource pools
         // we will have to do it after the dvs upgrade
         if (spec.explicitNiocUpgrade && dvsUpgradeResult.error == null) {
            DvsResControlUpgradeSpec niocUpgradeSpec = new DvsResControlUpgradeSpec();
            // Only migrateShares is copied from the wizard; nothing else is set on the NIOC spec
            // here.
            niocUpgradeSpec.migrateShares = spec.migrateShares;

            // When the dvs version is upgraded within a single ReconfigDVS_Task,
            // then it has to actually complete before upgrading the resources with the result
            changeListener.waitUntilConfigVersionChanged();
            // Remember the current dvs config version
            changeListener.resetConfigVersion();

            dvsUpgradeResult = _mutationService.apply(dvsRef, niocUpgradeSpec);
         }

         // When both upgrades are requested, this step waits for the NIOC reconfiguration rather
         // than the product spec change.
         if (spec.explicitLacpUpgrade && dvsUpgradeResult.error == null) {
            LacpUpgradeSpec lacpUpgradeSpec = new LacpUpgradeSpec();
            lacpUpgradeSpec.lag = spec.lag;
            // Wait until the previous reconfiguration has changed the
            // configVersion of the dvs.
            changeListener.waitUntilConfigVersionChanged();

            dvsUpgradeResult = _mutationService.apply(dvsRef, lacpUpgradeSpec);
         }
      } catch (Exception ex) {
         _logger.error(ex);
         dvsUpgradeResult = new OperationResult();
         dvsUpgradeResult.entity = dvsRef;
         // The raw exception is stored as the error, and the entity is set so the caller can still
         // tell which switch failed.
         dvsUpgradeResult.error = ex;
      }
      return dvsUpgradeResult;
   }

   /**
    * Blocks until config.configVersion differs from the remembered value. On 6.5 or later servers
    * both resetConfigVersion and waitUntilConfigVersionChanged do nothing.
    */
   private static final class DvsConfigChangeListener implements
         PropertyChangeInfo {
      private final String DVS_CONFIG_VERSION = "config.configVersion";
      private final QueryExecutor _queryExecutor;
      private final ManagedObjectReference _dvsRef;
      private boolean _is60Vc;
      private String _configVersion;

      public DvsConfigChangeListener(ManagedObjectReference dvsRef,
            QueryExecutor queryExecutor) {
         _dvsRef = dvsRef;
         _queryExecutor = queryExecutor;
         // Decided once at construction from the server GUID, so later calls never query the
         // server version again.
         _is60Vc = !VcServiceUtil.is65VcOrLaterByServerGuid(_dvsRef.getServerGuid(), true);
      }

      public void resetConfigVersion() throws Exception {
         if (_is60Vc) {
            _configVersion = getDvsConfigVersion();
         }
      }

      public void waitUntilConfigVersionChanged() throws Exception {
         if (_is60Vc) {
            // Returns only once isChanged accepts a new value for config.configVersion.
            _queryExecutor.waitUntilPropertyChanged(_dvsRef, this);
         }
      }

      @Override
      public String getPropertyName() {
         return DVS_CONFIG_VERSION;
      }

      @Override
      public boolean isChanged(Object newValue) {
         // Objects.equals makes null and null count as unchanged. A non-String new value never
         // equals the remembered String.
         return !Objects.equals(_configVersion, newValue);
      }

      private String getDvsConfigVersion() throws Exception {
         // The cast assumes config.configVersion is a String.
         return (String) _queryExecutor.getProperty(_dvsRef, DVS_CONFIG_VERSION);
      }

   }
}
