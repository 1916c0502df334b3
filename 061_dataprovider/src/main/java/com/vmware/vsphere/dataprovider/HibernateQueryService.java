package com.vmware.vsphere.dataprovider;

import com.vmware.cis.data.provider.ResourceModelTypes;

import java.util.Map;
import java.util.Properties;

/**
 * Interface for Hibernate Query Service. The Query Service is used by CDE Data service
 */
public interface HibernateQueryService {

   /**
    * This is the interface method used by DataService to make Hibernate Query on cloud database.
    * @param querySpec
    * @param joins
    * @return result
    */
   public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec querySpec,
         Map<String, Map<String, Properties>> joins);

}
