/*
 * Value object tying a VMon service ID and its service info to the hostname of the server that
 * runs it. Identity is the pair of hostname and service ID only; the service info object is
 * ignored by equals and hashCode, so the same service on two servers gives two distinct keys. A
 * static helper groups service IDs by hostname for per-server lookups.
 */
package com.vmware.vsphere.client.cm.util;

import com.vmware.vcenter.services.ServiceTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents information about a single VMonServiceInfo.
 */
public final class InternalServiceInfo {
   private final ServiceTypes.Info _vmonServiceInfo;
   private final String _vmonServiceId;
   private final String _serverHostname;

   // Lazily computed hash code; -1 means not computed yet.
   private int _cachedHashCode = -1;

    public InternalServiceInfo(String vmonServiceId, ServiceTypes.Info vmonServiceInfo,
          String serverHostname) {
       // Assertions run only with assertions enabled; the service ID itself is not checked and may
       // be null.
       assert vmonServiceInfo != null;
       assert serverHostname != null;
       _vmonServiceId = vmonServiceId;
       _vmonServiceInfo = vmonServiceInfo;
       _serverHostname = serverHostname;
    }

    public ServiceTypes.Info getVmonServiceInfo() {
        return _vmonServiceInfo;
    }

    public String getServiceId() {
       return _vmonServiceId;
    }

    /**
      * @return the hostname of the server that hosts this service
      */
    public String getServerHostname() {
       return _serverHostname;
    }


    @Override
    public int hashCode() {
       // The hash is computed lazily from the same two fields that equals compares, keeping the
       // equals/hashCode contract.
       if (_cachedHashCode == -1) {
          int result = 17;
          result = 31 * result + Objects.hashCode(getServiceId());
          result = 31 * result + Objects.hashCode(_serverHostname);
          _cachedHashCode = result;
       }
       return _cachedHashCode;
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj) {
          return true;
       }
       if (obj == null) {
          return false;
       }
       if (getClass() != obj.getClass()) {
          return false;
       }
       InternalServiceInfo other = (InternalServiceInfo) obj;
       return Objects.equals(_serverHostname, other._serverHostname) &&
             Objects.equals(getServiceId(), other.getServiceId());
    }

    /**
     * Groups service IDs under their server hostname, keeping input order and duplicates; for
     * example, services (a on h1), (b on h2), (c on h1) give {h1=[a, c], h2=[b]}. An empty array
     * gives an empty map, and a null array throws NullPointerException.
     */
    public static Map<String, Collection<String>> mapServiceIdsByServer(InternalServiceInfo[] services) {
       Map<String, Collection<String>> result = new HashMap<>();
       for (InternalServiceInfo service : services) {
          if (!result.containsKey(service.getServerHostname())) {
             result.put(service.getServerHostname(), new ArrayList<String>());
          }
          result.get(service.getServerHostname()).add(service.getServiceId());
       }
       return result;
    }
 }
