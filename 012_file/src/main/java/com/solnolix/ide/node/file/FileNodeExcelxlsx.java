/*
 * Exposes an Excel 2007 file as a data-set source: metadata is created on first use, the
 * ExcelXlsxConnector comes from ObjectFactory, and each sheet's connector params are initialized
 * from an Alias holding the file name, path and sheet.
 */
package com.solnolix.ide.node.file;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.excel.ExcelXlsxConnector;
import com.solnolix.etl.metadata.FileMetadata;
import com.solnolix.etl.metadata.excel.ExcelXlsxFileMetadata;
import com.solnolix.mvc.model.Getter;
import com.solnolix.util.factory.ObjectFactory;

/**
 * FileNodeExcelxlsx is a node for excel 2007 files
 */
public class FileNodeExcelxlsx
    extends FileNodeAlias
{
  /**
   * Transient, so it is not serialized; getFileMetadata recreates it when null.
   */
  private transient ExcelXlsxFileMetadata _fileMetadata;

  public FileNodeExcelxlsx()
  {
    setName("Excel 2007 File");
    _fileMetadata = null;
  }

  public FileMetadata getFileMetadata()
  {
    if (_fileMetadata == null)
      _fileMetadata = new ExcelXlsxFileMetadata();

    return _fileMetadata;
  }

  public DataSetConnector<DataSetConnectorParams, ?> getDataSetConnector()
  {
    return (DataSetConnector) ObjectFactory.instance()
        .get(ExcelXlsxConnector.class.getName(), true);

  }

  public DataSetConnectorParams getDataSetConnectorParams(
      final String dataSetName)
  {
    final Alias alias = new Alias();

    alias.setName(getName());
    alias.setUrl(getFullFileName());
    // The data-set name picks the sheet, e.g. "Data" gives "sheetname=Data"; the alias url comes
    // from getFullFileName.
    alias.setParams("sheetname=" + dataSetName);
    alias.setConnectorClassName(ExcelXlsxConnector.class.getName());
    final DataSetConnectorParams params =
        getDataSetConnector().getDataSetConnectorParams();
    params.init(alias);

    return params;
  }

  /**
   * The constant replaces the stored attribute, so FileNode.getIconPath resolves to
   * ".../images/file-excel.gif".
   */
  @Getter(name = FileNode.EDITOR_TYPE)
  public String getEditorType()
  {
    return "Excel";
  }
}
