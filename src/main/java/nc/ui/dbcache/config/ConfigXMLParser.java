/*
 * Reads a cache configuration XML file into a DBCacheConfig and writes a DBCacheConfig back to
 * that same file. The file is fixed when the parser is built, either given directly or resolved
 * from a URL through TableResFactory. loadCacheConfigXml parses the Params element and each
 * TableInfo element into a fresh config, then adds any primary-key and corp columns the file left
 * out, marking them so they are not persisted. saveToXml builds a new DOM tree rooted at "config",
 * with one Params element followed by one Tables element, and overwrites the file with it.
 * Failures on either path are rethrown as DBCacheException.
 */
package nc.ui.dbcache.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.logging.Logger;
import nc.vo.dbcache.TableResFactory;
import nc.vo.jcom.xml.XMLUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * <strong>Description: </strong> 带存储功能的Xml解析器，解析缓存配置文件，并可通过saveToXml()将配置写回文件。
 * </p>
 */
class ConfigXMLParser {

  /**
   * 配置文件
   */
  private File file = null;

  /**
   * Leaves file null, and nothing in the class assigns it later, so loading or saving through this
   * instance has no file to read or write.
   */
  public ConfigXMLParser() {
  }

  /**
   * 从URL中获得Config文件
   */
  public ConfigXMLParser(URL cacheConfigURL) {
    // Any failure resolving the URL to a File is wrapped in DBCacheException, so construction
    // fails with the same unchecked type that load and save use.
    try {
      // Nothing is read until loadCacheConfigXml runs.
      this.file = TableResFactory.getFile(cacheConfigURL);
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
  }

  /**
   * 文件已经生成的配置文件
   * 
   * @param file
   */
  public ConfigXMLParser(final File file) {
    try {
      // No existence or access check is made here; a missing or unreadable file only shows up when
      // loadCacheConfigXml or saveToXml runs.
      this.file = file;
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
  }

  /**
   * 生成配置描述
   * 
   * @return
   */
  public DBCacheConfig loadCacheConfigXml() {
    // If parsing throws, the method leaves through the catch before the supplement loop below, so
    // that loop only ever sees a fully parsed config.
    DBCacheConfig result = null;
    try {
      Document xmlDoc = XMLUtil.getDocument(this.file);
      // Merges adjacent text nodes so that child text values read later come out whole rather than
      // in pieces.
      xmlDoc.normalize();
      result = new DBCacheConfig();
      Element root = xmlDoc.getDocumentElement();
      // Both parse steps fill the same DBCacheConfig object; Params values and table entries do
      // not depend on each other.
      parseParamsInfo(root, result);
      parseCacheTableInfos(root, result);
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
    // 补充未配置的主键列和公司列，这些列不写回配置文件
    final TableInfoContainer tiContainer = result.getTableContainer();
    for (TableInfo ti : tiContainer.getTableInfos()) {
      List<Column> columns = ti.getColumns();
      // A table whose column list is null or empty is skipped entirely, so it also gets no key or
      // corp column added here.
      if (columns == null || columns.size() == 0) {
        continue;
      }
      // Example: primary keys [pk_a] and configured columns [name] give columns [name, pk_a], with
      // pk_a flagged must-cache, need-cache and system.
      for (String pk : ti.getPrimaryKeys()) {
        if (!this.containsColumn(pk, columns)) {
          Column column = new Column(pk);
          column.setMustCache(true);
          column.setNeedCache(true);
          column.writeSystem(true);
          // Non-persistent columns are filtered out by addTableInfo, so these added columns are
          // never written back on save.
          column.setNeedPersist(false);
          columns.add(column);
        }
      }
      // Added only when corp filtering is on, a corp column name is set, and no listed column
      // matches it; unlike key columns, it is not marked must-cache.
      if (ti.isCorpFilter() && ti.getCorpColumnName() != null && !this.containsColumn(ti.getCorpColumnName(), columns)) {
        Column column = new Column(ti.getCorpColumnName());
        column.setNeedCache(true);
        column.writeSystem(true);
        column.setNeedPersist(false);
        columns.add(column);
      }
    }

    return result;
  }

  /**
   * 检查列
   * 
   * @param name
   * @param columns
   * @return
   */
  private boolean containsColumn(String name, List<Column> columns) {
    // Matching is left to Column.isColumnName, and the scan stops at the first match.
    for (Column column : columns) {
      if (column.isColumnName(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 进行数据的存储
   * 
   * @param config
   */
  public void saveToXml(DBCacheConfig config) {
    try {
      // Starts from an empty document rather than the one that was loaded, so any content of the
      // file that this class does not model is not carried over on save.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("config");
      doc.appendChild(root);
      // Params is written before Tables, giving the same layout that parseParamsInfo and
      // parseCacheTableInfos read.
      updateParamsInfo(doc, root, config.getParamsInfo());
      updateTableInfoContainer(doc, root, config.getTableContainer());
      saveCacheConfigXML(doc);
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
  }

  /**
   * Writes each ParamsInfo value as a child element of a new Params element. HeadSql and EndSql
   * carry their SQL as CDATA and their error flag in an attribute named ignoreRrror; that name
   * must stay identical to the one parseParamsInfo reads, or the flag is lost on reload.
   */
  public void updateParamsInfo(Document xmlDoc, Element root, ParamsInfo info) {
    try {
      Element paramsElem = xmlDoc.createElement("Params");

      Element headSqlElem = xmlDoc.createElement("HeadSql");
      Attr ignoreRrrorAttr = xmlDoc.createAttribute("ignoreRrror");
      // HeadSql and EndSql are dereferenced without a check; if either is null, the resulting
      // exception is wrapped as DBCacheException.
      ignoreRrrorAttr.setNodeValue(String.valueOf(info.getHeadSql().isIgnoreError()));
      headSqlElem.setAttributeNode(ignoreRrrorAttr);
      headSqlElem.appendChild(xmlDoc.createCDATASection(info.getHeadSql().getSql()));
      paramsElem.appendChild(headSqlElem);

      Element endSqlElem = xmlDoc.createElement("EndSql");
      Attr ignoreRrrorAttr2 = xmlDoc.createAttribute("ignoreRrror");
      ignoreRrrorAttr2.setNodeValue(String.valueOf(info.getEndSql().isIgnoreError()));
      endSqlElem.setAttributeNode(ignoreRrrorAttr2);
      endSqlElem.appendChild(xmlDoc.createCDATASection(info.getEndSql().getSql()));
      paramsElem.appendChild(endSqlElem);

      Element pageLoadSizeElem = xmlDoc.createElement("PageLoadSize");
      pageLoadSizeElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.getPageLoadSize())));
      paramsElem.appendChild(pageLoadSizeElem);

      Element canInitElem = xmlDoc.createElement("CanInit");
      canInitElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isCanInit())));
      paramsElem.appendChild(canInitElem);

      Element canRefreshElem = xmlDoc.createElement("CanRefresh");
      canRefreshElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isCanRefresh())));
      paramsElem.appendChild(canRefreshElem);

      Element canConfigureElem = xmlDoc.createElement("CanConfigure");
      canConfigureElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isCanConfigure())));
      paramsElem.appendChild(canConfigureElem);

      Element refreshCacheWhenLoginElem = xmlDoc.createElement("RefreshCacheWhenLogin");
      refreshCacheWhenLoginElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isRefreshCacheWhenLogin())));
      paramsElem.appendChild(refreshCacheWhenLoginElem);

      Element startupCacheElem = xmlDoc.createElement("StartupCache");
      startupCacheElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isStartupCache())));
      paramsElem.appendChild(startupCacheElem);

      Element startupAutoRefreshElem = xmlDoc.createElement("StartupAutoRefresh");
      startupAutoRefreshElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isStartupAutoRefresh())));
      paramsElem.appendChild(startupAutoRefreshElem);

      Element refreshIntervalElem = xmlDoc.createElement("RefreshInterval");
      refreshIntervalElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.getRefreshInterval())));
      paramsElem.appendChild(refreshIntervalElem);

      Element refreshWhenNoDataFoundElem = xmlDoc.createElement("RefreshWhenNoDataFound");
      refreshWhenNoDataFoundElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isRefreshWhenNoDataFound())));
      paramsElem.appendChild(refreshWhenNoDataFoundElem);

      Element needCacheCorpsElem = xmlDoc.createElement("NeedCacheCorps");
      needCacheCorpsElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.getNeedCacheCorps())));
      paramsElem.appendChild(needCacheCorpsElem);

      Element checkVersionForUpdatedRefreshElem = xmlDoc.createElement("CheckVersionForUpdatedRefresh");
      checkVersionForUpdatedRefreshElem.appendChild(xmlDoc.createTextNode(String.valueOf(info
          .isCheckVersionForUpdatedRefresh())));
      paramsElem.appendChild(checkVersionForUpdatedRefreshElem);

      Element canModifyCorpsElem = xmlDoc.createElement("CanModifyCorps");
      canModifyCorpsElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isCanModifyCorps())));
      paramsElem.appendChild(canModifyCorpsElem);

      // The element name is lower-case, unlike its siblings, and must match the name
      // parseParamsInfo looks up exactly.
      Element lfuLimitElem = xmlDoc.createElement("lfuLimit");
      lfuLimitElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.getLfuLimit())));
      paramsElem.appendChild(lfuLimitElem);

      root.appendChild(paramsElem);
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
  }

  /**
   * Emits one TableInfo element per entry, in the order the container's collection iterates, all
   * under a single Tables element.
   */
  public void updateTableInfoContainer(Document xmlDoc, Element root, TableInfoContainer info) {
    try {
      Element tablesElem = xmlDoc.createElement("Tables");
      Iterator tableInfos = info.getTableInfos().iterator();
      while (tableInfos.hasNext()) {
        TableInfo tableInfo = (TableInfo) tableInfos.next();
        addTableInfo(xmlDoc, tablesElem, tableInfo);
      }
      root.appendChild(tablesElem);
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
  }

  /**
   * Writes one table's settings under a TableInfo element, with the table name as the name
   * attribute.
   */
  private void addTableInfo(Document xmlDoc, Element tablesElem, TableInfo info) {
    Element tableInfoElem = xmlDoc.createElement("TableInfo");
    Attr nameAttr = xmlDoc.createAttribute("name");
    nameAttr.setNodeValue(info.getName());
    tableInfoElem.setAttributeNode(nameAttr);
    // DataTable and IsManDoc are written only for a non-empty data table, which mirrors the parser
    // reading IsManDoc only when DataTable is present.
    if (info.getDataTable() != null && info.getDataTable().length() > 0) {
      Element dataTableElem = xmlDoc.createElement("DataTable");
      dataTableElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.getDataTable())));
      tableInfoElem.appendChild(dataTableElem);

      Element isManDocElem = xmlDoc.createElement("IsManDoc");
      isManDocElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isManDoc())));
      tableInfoElem.appendChild(isManDocElem);
    }
    Element primaryKeysElem = xmlDoc.createElement("PrimaryKeys");
    // Keys are written in list order, one KeyName element each.
    Iterator keys = info.getPrimaryKeys().iterator();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      Element keyNameElem = xmlDoc.createElement("KeyName");
      keyNameElem.appendChild(xmlDoc.createTextNode(key));
      primaryKeysElem.appendChild(keyNameElem);
    }
    tableInfoElem.appendChild(primaryKeysElem);
    Element columnsElem = xmlDoc.createElement("Columns");
    Iterator columns = info.getColumns().iterator();
    while (columns.hasNext()) {
      Column column = (Column) columns.next();
      // Only persisted columns are written; the key and corp columns that loadCacheConfigXml added
      // are dropped here.
      if (column.isNeedPersist()) {
        Element columnElem = xmlDoc.createElement("Column");
        Attr systemAttr = xmlDoc.createAttribute("system");
        systemAttr.setNodeValue(String.valueOf(column.isSystem()));
        columnElem.setAttributeNode(systemAttr);
        columnElem.appendChild(xmlDoc.createTextNode(column.getName()));
        columnsElem.appendChild(columnElem);
      }
    }

    tableInfoElem.appendChild(columnsElem);
    Element initLoadElem = xmlDoc.createElement("InitLoad");
    initLoadElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isInitLoad())));
    tableInfoElem.appendChild(initLoadElem);
    Element reInitLoadElem = xmlDoc.createElement("ReInit");
    reInitLoadElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isReInit())));
    tableInfoElem.appendChild(reInitLoadElem);
    Element corpFilterElem = xmlDoc.createElement("CorpFilter");
    corpFilterElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isCorpFilter())));
    tableInfoElem.appendChild(corpFilterElem);
    Element corpColumnNameElem = xmlDoc.createElement("CorpColumnName");
    corpColumnNameElem.appendChild(xmlDoc.createTextNode(info.getCorpColumnName()));
    tableInfoElem.appendChild(corpColumnNameElem);
    Element isExtendTableElem = xmlDoc.createElement("IsExtendTable");
    isExtendTableElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isExtendTable())));
    tableInfoElem.appendChild(isExtendTableElem);
    Element updatedRefreshElem = xmlDoc.createElement("UpdatedRefresh");
    updatedRefreshElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isUpdatedRefresh())));
    tableInfoElem.appendChild(updatedRefreshElem);
    Element businessSqlElem = xmlDoc.createElement("BusinessSql");
    // BusinessSql and Sql go out as CDATA sections, the only child node type getCDATAvalue reads
    // back.
    businessSqlElem.appendChild(xmlDoc.createCDATASection(info.getBusinessSql()));
    tableInfoElem.appendChild(businessSqlElem);
    Element sqlElem = xmlDoc.createElement("Sql");
    sqlElem.appendChild(xmlDoc.createCDATASection(info.getSql()));
    tableInfoElem.appendChild(sqlElem);
    Element isLfuTableElem = xmlDoc.createElement("isLfuTable");
    isLfuTableElem.appendChild(xmlDoc.createTextNode(String.valueOf(info.isLfuTable())));
    tableInfoElem.appendChild(isLfuTableElem);
    tablesElem.appendChild(tableInfoElem);
  }

  private void saveCacheConfigXML(Document xmlDoc) {
    Writer writer = null;
    try {
      // The file named by the constructor is overwritten completely. If printing fails, the file
      // may be left truncated, and the exception is wrapped as DBCacheException.
      // Written in gb2312, the encoding that printDOMTree declares.
      writer = new OutputStreamWriter(new FileOutputStream(this.file), "gb2312");
      XMLUtil.printDOMTree(writer, xmlDoc, 0, "gb2312");
    }
    catch (Exception e) {
      throw new DBCacheException(e);
    }
    finally {
      if (writer != null) {
        try {
          // Closing also flushes the encoder and closes the file stream; an IOException here is
          // only logged, so saveToXml still returns normally.
          writer.close();
        }
        catch (IOException e) {
          Logger.error("关闭配置文件的输出流时出现异常", e);
        }
      }
    }
  }

  /**
   * 解析<Params>结点
   * 
   * @param root
   * @param dbCacheConfig
   */
  private void parseParamsInfo(Element root, DBCacheConfig dbCacheConfig) {
    // The config's ParamsInfo is changed in place. Each value overwrites the current one only when
    // its element exists and has non-empty text, so absent elements keep whatever ParamsInfo
    // already holds.
    ParamsInfo info = dbCacheConfig.getParamsInfo();
    // Only the first element the iterator yields is read; later Params elements are ignored.
    Iterator it = XMLUtil.getElementsByTagName(root, "Params");
    if (it.hasNext()) {
      Element params = (Element) it.next();

      Iterator headSqlIte = XMLUtil.getElementsByTagName(params, "HeadSql");
      if (headSqlIte.hasNext()) {
        Element headSql = (Element) headSqlIte.next();

        String ignoreError = XMLUtil.getAtrributeValueOf(headSql, "ignoreRrror");
        // getCDATAvalue gives "" when the element has no CDATA child, so a HeadSql without CDATA
        // results in empty SQL.
        String sql = getCDATAvalue(headSql);

        SysSql obj = new SysSql();
        obj.setSql(sql);
        // An absent or empty ignoreRrror attribute keeps the SysSql default for the flag.
        if (ignoreError != null && ignoreError.length() > 0) {
          obj.setIgnoreError(Boolean.parseBoolean(ignoreError));
        }
        info.setHeadSql(obj);
      }

      Iterator endSqlIte = XMLUtil.getElementsByTagName(params, "EndSql");
      if (endSqlIte.hasNext()) {
        Element endSql = (Element) endSqlIte.next();

        String ignoreError = XMLUtil.getAtrributeValueOf(endSql, "ignoreRrror");
        String sql = getCDATAvalue(endSql);

        SysSql obj = new SysSql();
        obj.setSql(sql);
        if (ignoreError != null && ignoreError.length() > 0) {
          obj.setIgnoreError(Boolean.parseBoolean(ignoreError));
        }
        info.setEndSql(obj);
      }

      String pageLoadSize = XMLUtil.getChildNodeValueOf(params, "PageLoadSize");
      if (pageLoadSize != null && pageLoadSize.length() > 0) {
        // Text that is not a valid integer throws NumberFormatException. loadCacheConfigXml wraps
        // it as DBCacheException, so one bad number fails the whole load.
        info.setPageLoadSize(Integer.parseInt(pageLoadSize));
      }

      String canInit = XMLUtil.getChildNodeValueOf(params, "CanInit");
      if (canInit != null && canInit.length() > 0) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; other non-empty
        // text such as "yes" or "1" sets false instead of keeping the default.
        info.setCanInit(Boolean.parseBoolean(canInit));
      }

      String canRefresh = XMLUtil.getChildNodeValueOf(params, "CanRefresh");
      if (canRefresh != null && canRefresh.length() > 0) {
        info.setCanRefresh(Boolean.parseBoolean(canRefresh));
      }

      String canConfigure = XMLUtil.getChildNodeValueOf(params, "CanConfigure");
      if (canConfigure != null && canConfigure.length() > 0) {
        info.setCanConfigure(Boolean.parseBoolean(canConfigure));
      }

      String checkVersionForUpdatedRefresh = XMLUtil.getChildNodeValueOf(params, "CheckVersionForUpdatedRefresh");
      if (checkVersionForUpdatedRefresh != null && checkVersionForUpdatedRefresh.length() > 0) {
        info.setCheckVersionForUpdatedRefresh(Boolean.parseBoolean(checkVersionForUpdatedRefresh));
      }

      String refreshCacheWhenLogin = XMLUtil.getChildNodeValueOf(params, "RefreshCacheWhenLogin");
      if (refreshCacheWhenLogin != null && refreshCacheWhenLogin.length() > 0) {
        info.setRefreshCacheWhenLogin(Boolean.parseBoolean(refreshCacheWhenLogin));
      }

      String startupCache = XMLUtil.getChildNodeValueOf(params, "StartupCache");
      if (startupCache != null && startupCache.length() > 0) {
        info.setStartupCache(Boolean.parseBoolean(startupCache));
      }

      String startupAutoRefresh = XMLUtil.getChildNodeValueOf(params, "StartupAutoRefresh");
      if (startupAutoRefresh != null && startupAutoRefresh.length() > 0) {
        info.setStartupAutoRefresh(Boolean.parseBoolean(startupAutoRefresh));
      }

      String interval = XMLUtil.getChildNodeValueOf(params, "RefreshInterval");
      if (interval != null && interval.length() > 0) {
        info.setRefreshInterval(Integer.parseInt(interval));
      }

      String refreshWhenNoDataFound = XMLUtil.getChildNodeValueOf(params, "RefreshWhenNoDataFound");
      if (refreshWhenNoDataFound != null && refreshWhenNoDataFound.length() > 0) {
        info.setRefreshWhenNoDataFound(Boolean.parseBoolean(refreshWhenNoDataFound));
      }

      String needCacheCorps = XMLUtil.getChildNodeValueOf(params, "NeedCacheCorps");
      if (needCacheCorps != null && needCacheCorps.length() > 0) {
        // Kept as trimmed text rather than parsed, the only Params value stored as a string.
        info.setNeedCacheCorps(needCacheCorps.trim());
      }

      String canModifyCorps = XMLUtil.getChildNodeValueOf(params, "CanModifyCorps");
      if (canModifyCorps != null && canModifyCorps.length() > 0) {
        info.setCanModifyCorps(Boolean.parseBoolean(canModifyCorps));
      }

      String lfuLimit = XMLUtil.getChildNodeValueOf(params, "lfuLimit");
      if (lfuLimit != null && lfuLimit.length() > 0) {
        info.setLfuLimit(Integer.parseInt(lfuLimit));
      }
    }
  }

  /**
   * 解析各个<TableInfo>结点（主键、列、初始化与刷新选项、业务SQL等）
   * 
   * @param root
   * @param dbCacheConfig
   */
  private void parseCacheTableInfos(Element root, DBCacheConfig dbCacheConfig) {
    // Each TableInfo element is processed in iterator order, with every value read relative to
    // that element.
    Iterator it = XMLUtil.getElementsByTagName(root, "TableInfo");

    while (it.hasNext()) {
      Element tableinfo = (Element) it.next();
      // Lower-casing the name makes "BD_X" and "bd_x" the same table.
      String tableName = XMLUtil.getAtrributeValueOf(tableinfo, "name").toLowerCase();
      // An existing entry is reused, so repeated TableInfo elements with one name merge into a
      // single table, with later values overwriting earlier ones.
      TableInfo table = dbCacheConfig.getTableInfo(tableName);

      if (table == null) {
        table = dbCacheConfig.addTable(tableName);
      }

      String dataTable = XMLUtil.getChildNodeValueOf(tableinfo, "DataTable");
      if (dataTable != null && dataTable.length() > 0) {
        table.setDataTable(dataTable);

        // IsManDoc is only consulted when DataTable is present and non-empty.
        String isManDoc = XMLUtil.getChildNodeValueOf(tableinfo, "IsManDoc");

        if (isManDoc != null && isManDoc.length() > 0) {
          table.setManDoc(Boolean.parseBoolean(isManDoc));
        }
      }

      Iterator keys = XMLUtil.getElementsByTagName(tableinfo, "KeyName");
      while (keys.hasNext()) {
        Element keyName = (Element) keys.next();
        // Each KeyName's text is added in document order; how duplicates are treated is up to
        // addPrimaryKey.
        table.addPrimaryKey(XMLUtil.getChildText(keyName));
      }

      Iterator columns = XMLUtil.getElementsByTagName(tableinfo, "Column");

      while (columns.hasNext()) {
        Element column = (Element) columns.next();
        Column columnObj = new Column();

        // The column name comes from the element's text, and system is set only when the attribute
        // is present and non-empty.
        columnObj.writeName(XMLUtil.getChildText(column));

        String system = XMLUtil.getAtrributeValueOf(column, "system");

        if (system != null && system.length() > 0) {
          columnObj.writeSystem(Boolean.parseBoolean(system));
        }

        // Uses the lower-cased table name, so columns carry the same key the config uses for the
        // table.
        columnObj.setTableName(tableName);

        boolean existAllready = false;

        // Every existing column is checked. A name that is already present, from a merged
        // TableInfo or a repeated Column element, is skipped, so the first occurrence's system
        // flag is kept.
        for (Column c : table.getColumns()) {
          if (c.isColumnName(columnObj.getName())) {
            existAllready = true;
          }
        }

        if (!existAllready) {
          table.addColumn(columnObj);
        }
      }

      String isReInit = XMLUtil.getChildNodeValueOf(tableinfo, "ReInit");

      if (isReInit != null && isReInit.length() > 0) {
        table.setReInit(Boolean.parseBoolean(isReInit));
      }

      String initLoad = XMLUtil.getChildNodeValueOf(tableinfo, "InitLoad");

      if (initLoad != null && initLoad.length() > 0) {
        table.writeInitLoad(Boolean.parseBoolean(initLoad));
      }

      String isFilter = XMLUtil.getChildNodeValueOf(tableinfo, "CorpFilter");
      if (isFilter != null && isFilter.length() > 0) {
        table.writeCorpFilter(Boolean.parseBoolean(isFilter));
      }

      String corpColumnName = XMLUtil.getChildNodeValueOf(tableinfo, "CorpColumnName");
      if (corpColumnName != null && corpColumnName.length() > 0) {
        table.setCorpColumnName(corpColumnName);
      }

      String updatedRefresh = XMLUtil.getChildNodeValueOf(tableinfo, "UpdatedRefresh");

      if (updatedRefresh != null && updatedRefresh.length() > 0) {
        table.setUpdatedRefresh(Boolean.parseBoolean(updatedRefresh));
      }

      String isLfuTable = XMLUtil.getChildNodeValueOf(tableinfo, "isLfuTable");

      if (isLfuTable != null && isLfuTable.length() > 0) {
        table.setLfuTable(Boolean.parseBoolean(isLfuTable));
      }

      String isExtendTable = XMLUtil.getChildNodeValueOf(tableinfo, "IsExtendTable");

      if (isExtendTable != null && isExtendTable.length() > 0) {
        table.writeExtendTable(Boolean.parseBoolean(isExtendTable));
      }

      // Only the first BusinessSql element is read, and its text comes only from a CDATA child.
      Iterator busiSqlIte = XMLUtil.getElementsByTagName(tableinfo, "BusinessSql");

      if (busiSqlIte.hasNext()) {
        Element node = (Element) busiSqlIte.next();

        String businessSql = getCDATAvalue(node);

        table.setBusinessSql(businessSql);
      }

      Iterator sqlIte = XMLUtil.getElementsByTagName(tableinfo, "Sql");

      if (sqlIte.hasNext()) {
        Element node = (Element) sqlIte.next();

        String sql = getCDATAvalue(node);
        if (sql != null) {
          // The CDATA text is put in front of the table's current SQL rather than replacing it: a
          // current value "B" and CDATA "A" give "AB".
          table.setSql(sql + table.getSql());
        }
      }
    }

  }

  /**
   * Returns the trimmed value of the first CDATA child and ignores plain text nodes. If the
   * element's content is a text node rather than a CDATA section, or it has no children, the
   * result is "".
   */
  private String getCDATAvalue(Node node) {
    NodeList list = node.getChildNodes();

    for (int i = 0; i < list.getLength(); i++) {
      Node content = list.item(i);

      if (content.getNodeType() == Node.CDATA_SECTION_NODE) {
        return content.getNodeValue().trim();
      }
    }
    return "";
  }
}
