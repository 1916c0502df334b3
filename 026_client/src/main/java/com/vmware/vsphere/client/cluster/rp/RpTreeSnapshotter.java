/*
 * Captures a cluster's resource pool hierarchy as a tree of pool references with their saved
 * settings, and later rebuilds that hierarchy under the root pool recorded in the tree.
 * Snapshotting walks the pools breadth-first from the root, fetching each pool's children through
 * the data fetch command. Restoring makes three passes over the saved tree: the first creates new
 * pools and moves VMs back, the second adjusts share-scaling flags, and the third applies each
 * saved configuration to its new pool. The root pool itself is reused, never recreated.
 */
package com.vmware.vsphere.client.cluster.rp;

import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.cluster.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpTreeSnapshotter {

   private static final Log _logger = LogFactory.getLog(RpTreeSnapshotter.class);

   private final DataFetchCommand _dataFetchCommand;

   public RpTreeSnapshotter(DataFetchCommand dataFetchCommand) {
      Validate.notNull(dataFetchCommand);
      _dataFetchCommand = dataFetchCommand;
   }

   /**
    * Stores the cluster reference as metadata and the cluster's root pool as root, then dequeues
    * pools one at a time; each pool's children are fetched in one call, linked under it, given an
    * info record and queued. The tree is thus filled level by level until the queue empties.
    */
   public MorTree<ManagedObjectReference, RpInfo> snaphotRpTree(ManagedObjectReference clusterRef)
         throws Exception {
      Validate.notNull(clusterRef);
      ClusterDataModel clusterData = getDataModel(ClusterDataModel.class, clusterRef);
      ManagedObjectReference rootRpRef = clusterData.rootRpRef;
      RpDataModel rootRpData = getDataModel(RpDataModel.class, rootRpRef);
      MorTree<ManagedObjectReference, RpInfo> rpTree = new MorTree<ManagedObjectReference, RpInfo>();
      if (_logger.isInfoEnabled()) {
         _logger.info("Creating RP tree snapshot: " + rpTree + " for cluster: " + clusterRef);
      }
      rpTree.setMetadata(clusterRef);
      rpTree.setRootMor(rootRpRef);
      Queue<RpDataModel> rpDataQueue = new LinkedList<RpDataModel>();
      rpDataQueue.add(rootRpData);
      // The root's info is stored before the loop because the loop only stores infos for children.
      rpTree.putInfo(rootRpRef, new RpInfo(rootRpData));
      RpDataModel parentRpData;
      while ((parentRpData = rpDataQueue.poll()) != null) {
         Collection<RpDataModel> childRpDataModels = _dataFetchCommand.execute(RpDataModel.class, parentRpData.childRps);
         for (RpDataModel childRpData : childRpDataModels) {
            ManagedObjectReference parentRef = (ManagedObjectReference) parentRpData.provider;
            ManagedObjectReference childRef = (ManagedObjectReference) childRpData.provider;
            rpTree.addChild(parentRef, childRef);
            RpInfo rpInfo = new RpInfo(childRpData);
            rpTree.putInfo(childRef, rpInfo);
            rpDataQueue.add(childRpData);
            if (_logger.isInfoEnabled()) {
               _logger.info("Added child RP: " + childRef + " with config: " + LogUtil.toString(rpInfo)
                     + " for parent RP: " + parentRef + " in RP tree snapshot: " + rpTree);
            }
         }
      }
      if (_logger.isInfoEnabled()) {
         _logger.info("RP tree snapshot: " + rpTree + " created successfully for cluster: " + clusterRef);
      }
      return rpTree;
   }

   /**
    * Uses the root pool's current VM list to decide which saved VMs may be moved, so VMs that are
    * no longer directly in the root are dropped. An exception from any remote call ends the
    * restore with no undo of pools already created.
    */
   public void restoreRpTree(final MorTree<ManagedObjectReference, RpInfo> rpTree) throws Exception {
      Validate.notNull(rpTree);
      if (_logger.isInfoEnabled()) {
         _logger.info("Resotring RP tree snapshot: " + rpTree + " for cluster: "
               + rpTree.getMetadata());
      }
      final ManagedObjectReference rootRpRef = rpTree.getRootMor();
      RpDataModel rootRpData = getDataModel(RpDataModel.class, rootRpRef);
      ManagedObjectReference[] presentVms = rootRpData.vms;
      // A null VM array means the root holds no VMs, so every saved VM is skipped.
      final Set<ManagedObjectReference> presentVmsSet = new HashSet<ManagedObjectReference>();
      if (presentVms != null) {
         presentVmsSet.addAll(Arrays.asList(presentVms));
      }
      final Map<ManagedObjectReference, ManagedObjectReference> oldToNewMorMap = new HashMap<ManagedObjectReference, ManagedObjectReference>();
      // The root maps to itself; every other lookup resolves only if the pool's parent was visited
      // first and recorded its new children.
      oldToNewMorMap.put(rootRpRef, rootRpRef);
      rpTree.traverse(new MorTree.Visitor<RpInfo>() {
         @Override
         public boolean visit(ManagedObjectReference mor, RpInfo info, RpInfo parentInfo,
               List<ManagedObjectReference> children) throws Exception {
            ManagedObjectReference newRpRef = oldToNewMorMap.get(mor);
            ResourcePool parentRp = getManagedObject(newRpRef);
            for (ManagedObjectReference childRpRef : children) {
               RpInfo childRpInfo = rpTree.getInfo(childRpRef);
               String childRpName = childRpInfo.getName();
               // New pools get only the saved name and the constant spec here; saved settings are
               // applied in the last pass, once every pool exists.
               ManagedObjectReference newChildRpRef = parentRp.createResourcePool(childRpName,
                     Constants.EMPTY_RESOURCE_CONFIG_SPEC);
               oldToNewMorMap.put(childRpRef, newChildRpRef);
               if (_logger.isInfoEnabled()) {
                  _logger.info("Created new RP: " + newChildRpRef + " under parent RP: "
                        + parentRp + " from RP tree snapshot: " + rpTree);
               }
            }
            List<ManagedObjectReference> vmRefs = info.getVms();
            // Filtering goes through the iterator in place, so the returned VM list must be
            // modifiable.
            for (Iterator<ManagedObjectReference> it = vmRefs.iterator(); it.hasNext();) {
               if (!presentVmsSet.contains(it.next())) {
                  it.remove();
               }
            }
            // The root's VMs are skipped because they already sit there; for example, a saved
            // child with VMs A and B, where only A is still in the root, gets just A moved into
            // it.
            if ((!vmRefs.isEmpty()) && (parentInfo != null)) {
               ManagedObjectReference[] vmRefArr = new ManagedObjectReference[vmRefs.size()];
               int i = 0;
               for (ManagedObjectReference vmRef : vmRefs) {
                  vmRefArr[i] = vmRef;
                  i++;
               }
               if (_logger.isInfoEnabled()) {
                  _logger.info("Moving VMs: " + Arrays.toString(vmRefArr) + " under RP: "
                        + parentRp + " from RP tree snapshot: " + rpTree);
               }
               parentRp.moveInto(vmRefArr);
            }
            return true;
         }
      });

      // Descendants of RPs that scale shares are marked as scalable and lose their own
      // scaleDescendantsShares setting before the configs are applied.
      resetScalableSharesConfig(rpTree, rootRpData);

      rpTree.traverse(new MorTree.Visitor<RpInfo>() {
         @Override
         public boolean visit(ManagedObjectReference mor, RpInfo info, RpInfo parentInfo,
               List<ManagedObjectReference> children) throws Exception {
            // The root keeps its current settings; for every other pool the change version is
            // cleared, so the update is not tied to the old pool's version, and the entity is
            // pointed at the new reference.
            if (!mor.equals(rootRpRef)) {
               ManagedObjectReference newRpRef = oldToNewMorMap.get(mor);
               if (_logger.isInfoEnabled()) {
                  _logger.info("Updating RP: " + newRpRef + " with config: "
                        + LogUtil.toString(info) + " from RP tree snapshot: " + rpTree);
               }
               ResourcePool newRp = getManagedObject(newRpRef);
               ResourceConfigSpec resourceConfigSpec = info.getConfigSpec();
               resourceConfigSpec.setChangeVersion(null);
               resourceConfigSpec.setEntity(newRpRef);
               newRp.updateConfig(null, resourceConfigSpec);
            }
            return true;
         }
      });
      if (_logger.isInfoEnabled()) {
         _logger.info("RP tree snapshot: " + rpTree + " restored successfully for cluster: "
               + rpTree.getMetadata());
      }
   }

   /**
    * The cast is unchecked, so asking for the wrong type fails only where the result is used.
    */
   @SuppressWarnings("unchecked")
   protected <T extends ManagedObject> T getManagedObject(ManagedObjectReference mor)
         throws Exception {
      return (T) ManagedObjectUtil.getManagedObject(mor);
   }

   /**
    * The tree root has no parent info, so the live root pool's spec stands in as its parent.
    * Because a marked parent marks its children, scaling on the live root marks the whole tree
    * even after the root's own saved value is cleared. Example: the live root scales, child A has
    * a value and grandchild B has none; any values on the root and A are dropped, and all three
    * are marked.
    */
   private void resetScalableSharesConfig(MorTree<ManagedObjectReference, RpInfo> rpTree,
         final RpDataModel newRootRpData) throws Exception {
      rpTree.traverse(new MorTree.Visitor<RpInfo>() {
         @Override
         public boolean visit(ManagedObjectReference mor, RpInfo info, RpInfo parentInfo,
               List<ManagedObjectReference> children) throws Exception {
            ResourceConfigSpec parentConfigSpec;
            if (parentInfo == null) {
               parentConfigSpec = newRootRpData.configSpec;
            } else {
               parentConfigSpec = parentInfo.getConfigSpec();
            }
            boolean parentScaleDescendantsShares = ResourceConfigSpec.ScaleSharesBehavior.scaleCpuAndMemoryShares
                  .name().equals(parentConfigSpec.getScaleDescendantsShares());
            boolean parentSharesScalable = (parentInfo != null)
                  && parentInfo.getSharesScalable();

            if (parentScaleDescendantsShares || parentSharesScalable) {
               info.setSharesScalable(true);
               String scaleDescendantsShares = info.getConfigSpec().getScaleDescendantsShares();
               if (scaleDescendantsShares != null) {
                  _logger.info(String.format("Discarding scaleDescendantsShares=%s for %s",
                        scaleDescendantsShares, mor));
                  info.getConfigSpec().setScaleDescendantsShares(null);
               }
            }
            return true;
         }
      });
   }

   /**
    * Helper method that retrieves the data model for a managed object.
    *
    * @param modelClass class of the data model
    * @param ref managed object reference
    * @return data model
    */
   private <T extends DataModel> T getDataModel(Class<T> modelClass, ManagedObjectReference ref)
         throws Exception {
      assert modelClass != null;
      assert ref != null;
      T dataModel = Util.getDataModel(modelClass, ref, _dataFetchCommand);
      // A missing model becomes an exception naming the reference, so callers never receive null.
      if (dataModel == null) {
         throw new Exception("Error retrieving data for object: " + ref);
      }
      return dataModel;
   }
}
