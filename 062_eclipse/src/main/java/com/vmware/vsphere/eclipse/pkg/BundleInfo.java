/*
 * Mutable holder for a bundle export's plug-in name, version, jar file path and output directory,
 * filled in by ExportJavaBundleDialog when OK is pressed; all fields start null.
 */
package com.vmware.vsphere.eclipse.pkg;

public class BundleInfo {
  private String _pluginName;
  private String _version;
  private String _filePath;
  private String _outputDir;

  public BundleInfo() {
  }

  public String getOutputDir() {
    return _outputDir;
  }

  public void setOutputDir(String dir) {
    _outputDir = dir;
  }

  public String getFilePath() {
    return _filePath;
  }

  public void setFilePath(String path) {
    _filePath = path;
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
}
