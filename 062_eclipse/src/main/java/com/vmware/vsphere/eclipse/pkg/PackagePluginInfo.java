/*
 * Holds the strings PackageProjectDialog collects for packaging a plug-in, with a getter and
 * setter for each field and no checks on the values.
 */
package com.vmware.vsphere.eclipse.pkg;

/**
 * Data transfer class used to store info needed to package a vSphere plug-in.
 */
public class PackagePluginInfo {

   /**
    * Filled from the package id field, whose default is the manifest's symbolic name.
    */
   private String _packageId;
   private String _pluginName;
   private String _version;
   private String _description;
   private String _vendor;
   /**
    * PackageProjectDialog stores an absolute path here: the project location plus its relative
    * output folder.
    */
   private String _outputDir;
   /**
    * PackageProjectDialog sets this to an empty string when no Java service project is chosen.
    */
   private String _serviceName;
   /**
    * Left null unless a Java service project with a built manifest is selected.
    */
   private String _serviceDir;

   /**
    * Returns the package output directory.
    *
    * @return a directory path
    */
   public String getOutputDir() {
      return _outputDir;
   }

   /**
    * Sets the package output directory.
    *
    * @param dir a directory
    */
   public void setOutputDir(String dir) {
      _outputDir = dir;
   }

   public void setPackageId(String id) {
      _packageId = id;
   }

   public String getPackageId() {
      return _packageId;
   }

   public void setPluginName(String name) {
      _pluginName = name;
   }

   public String getPluginName() {
      return _pluginName;
   }

   public String getVersion() {
      return _version;
   }

   public void setVersion(String version) {
      _version = version;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public String getVendor() {
      return _vendor;
   }

   public void setVendor(String vendor) {
      _vendor = vendor;
   }

   public String getServiceName() {
      return _serviceName;
   }

   public void setServiceName(String name) {
      _serviceName = name;
   }

   public String getServiceDir() {
      return _serviceDir;
   }

   public void setServiceDir(String dir) {
      _serviceDir = dir;
   }

}
