/*
 * Future that collects a paged property retrieval into one result. Each page arrives through set.
 * While a page carries a continuation token, its objects are buffered and the next page is
 * requested with this same future as the callback, so set runs again. The last page, with no
 * token, completes the future with all buffered objects.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A customized blockingFuture to handle calls to retrieve property.
 *
 */
public class RetrieveResultBlockingFuture extends BlockingFuture<RetrieveResult> {
   private static final Logger logger = LoggerHelper.getLogger(RetrieveResultBlockingFuture.class.getName());
   private PropertyCollector propertyCollector;
   /**
    * Buffers objects from earlier pages until the page without a token arrives.
    */
   private List<ObjectContent> partialResult = new LinkedList<>();

   public RetrieveResultBlockingFuture(PropertyCollector propertyCollector) {
      super();
      this.propertyCollector = propertyCollector;
   }

   @Override
   public void set(RetrieveResult result) {
      if (result == null) {
         super.set(result);
      } else if (result.getToken() == null) {
         // A single-page retrieval is passed through as is, without copying.
         if (partialResult.isEmpty()) {
            super.set(result);
         } else {
            // Pages stay in arrival order; for example, pages of 100, 100 and 37 objects give one
            // result of 237.
            partialResult.addAll(Arrays.asList(result.getObjects()));
            RetrieveResult newResult =
                  new RetrieveResult(null, partialResult.toArray(new ObjectContent[] {}));
            super.set(newResult);
            // Logs the type of the first object as representative of the whole result.
            logger.debug("Total number of result: {0} of type {1}", partialResult.size(),
                  partialResult.get(0).getObj().toString());
         }
      } else {
         partialResult.addAll(Arrays.asList(result.getObjects()));
         // The future is not completed here; passing this makes the next page re-enter set.
         propertyCollector.continueRetrievePropertiesEx(result.getToken(), this);
      }
   }
}
