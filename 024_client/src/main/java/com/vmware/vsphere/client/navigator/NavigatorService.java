package com.vmware.vsphere.client.navigator;

import com.vmware.vise.core.model.service;

import java.util.Map;

/**
 * Navigator tree queries; each method takes one spec object that bundles the target objects with
 * the tree view or query chain to use.
 */
@service
public interface NavigatorService {
   
   /**
    * Queries the object paths described by the given specs.
    *
    * @param querySpecs the path query specs
    */
   PathQueryResultSet[] queryObjectPath(final PathQuerySpec[] querySpecs);
   
   /**
    * Get the parent metadata of the children described by the given spec.
    *
    * @param spec the children and tree view to use
    */
   public Map<String, Object> getParents(ChildrenMetadataSpec spec);
   
   /**
    * Get the path to the root for the object described by the given spec.
    *
    * @param spec the object and tree view to use
    */
   public Object[] getPathToTheRoot(PathToTheRootSpec spec);
}
