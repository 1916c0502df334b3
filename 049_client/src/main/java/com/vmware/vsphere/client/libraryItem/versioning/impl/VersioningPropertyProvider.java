/*
 * Computes the canCheckout property of a content-library item by taking the item id from its vAPI
 * URI and querying check-out records with that id; checkout is allowed only when no such record
 * exists.
 */
package com.vmware.vsphere.client.libraryItem.versioning.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;

import java.net.URI;

/**
 * Property provider for versioning data
 */
public class VersioningPropertyProvider {

   final QueryService _queryService;

   VersioningPropertyProvider(QueryServiceFactory qsFactory) {
      _queryService = qsFactory.getQueryService();
   }

   /**
    * Returns information whether checkout operation can be performed for the selected library item.
    */
   @PropertyProvider("com.vmware.content.library.ItemModel/canCheckout")
   public boolean getCanCheckout(URI libraryItem) {
      String libraryItemId = VapiUriSchemeUtil.getId(libraryItem);
      // Only @modelKey is selected, because just the presence of matching rows matters.
      ResultSet rs = _queryService.select("@modelKey")
            .from("com.vmware.vcenter.vm_template.library_items.CheckOutsTypes.Info")
            .where("libraryItemId", PropertyPredicate.ComparisonOperator.EQUAL, libraryItemId).fetch();

      // Any matching record, for example an existing check-out from this item, returns false.
      return rs.getItems().isEmpty();
   }
}
