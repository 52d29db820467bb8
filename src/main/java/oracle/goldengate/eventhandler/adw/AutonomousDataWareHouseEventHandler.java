/*
 * Loads table data files that an upstream handler has written to AWS S3 or OCI Object Storage into
 * an Autonomous Data Warehouse target through a per-table JDBC client. init validates the
 * configuration held in one shared properties object and logs a summary. Setters fill that object,
 * so they must run before init. execute then runs once per table: it resolves the table, gets a
 * client, reads the object-store coordinates from the upstream properties through CloudObject, and
 * stages the file. Depending on the action it then merges or upserts, may truncate, and may write
 * the collected SQL to a file before passing the state downstream. failureCallback rolls back the
 * table's client, and destroy closes every client.
 */
package oracle.goldengate.eventhandler.adw;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutonomousDataWareHouseEventHandler extends EventHandler {
  private static final Logger logger =
      LoggerFactory.getLogger(AutonomousDataWareHouseEventHandler.class);

  /**
   * Single configuration holder shared by every method; the setters below write into it and init,
   * getDataWareHouseJDBCClient and execute only read from it.
   */
  private AutonomousDataWareHouseEventHandlerProperties adwEventHandlerProperties =
      new AutonomousDataWareHouseEventHandlerProperties();
  /**
   * Credential SQL returned by the most recent createObjectStoreCredential call; the generate-SQL
   * branch of execute puts it ahead of the table SQL and then clears it.
   */
  private List<String> credentialSQLs;

  @Override
  public GGDataSource.Status init(DsConfiguration conf) {
    // The whole summary is built in one buffer and logged as a single info entry at the end, so a
    // failed check below throws before anything is logged.
    StringBuilder sb = new StringBuilder();
    sb.append(System.lineSeparator())
        .append("**** Begin ADW Event Handler - Configuration Summary ****")
        .append(System.lineSeparator());

    if (this.childEventHandler != null && !this.childEventHandler.isEmpty()) {
      sb.append("  A child event handler named [")
          .append(this.childEventHandler)
          .append("] has been set.");
    } else {
      sb.append("  No child event handler is configured.");
    }
    sb.append(System.lineSeparator());

    // The driver class is reported as is, with no check, so an unset value shows up as [null].
    sb.append("The ADW JDBC driver set to [" + adwEventHandlerProperties.getDriverClass() + "].");
    sb.append(System.lineSeparator());

    // The connection URL is the one setting that is always required; a missing URL fails init by
    // throwing ConfigException rather than returning a non-OK status.
    if (adwEventHandlerProperties.getConnectionURL() == null) {
      String str = "The ADW JDBC connection URL is a required configuration property and is not set.";
      logger.error(str);
      throw new ConfigException(str);
    } else {
      sb.append("The ADW JDBC connection URL is set to [")
          .append(adwEventHandlerProperties.getConnectionURL())
          .append("].");
      sb.append(System.lineSeparator());
    }

    if (adwEventHandlerProperties.getUserName() != null) {
      sb.append(
          "The ADW JDBC username set to [" + adwEventHandlerProperties.getUserName() + "].");
      sb.append(System.lineSeparator());
    }

    // A password is only required when a username is given, so leaving both unset passes; the
    // password value itself is never written to the log.
    if (adwEventHandlerProperties.getPassword() != null) {
      sb.append("The ADW JDBC password is set.");
      sb.append(System.lineSeparator());
    } else if (adwEventHandlerProperties.getUserName() != null) {
      String str =
          "The ADW JDBC password is not set, this is a required configuration property when username is set.";
      logger.error(str);
      throw new ConfigException(str);
    }

    if (adwEventHandlerProperties.isGenerateSQL()) {
      sb.append(
          String.format(
              "The ADW handler will create SQL files in the directory [%s]. The target ADW database will be not modified.",
              adwEventHandlerProperties.getGenerateSQLDir()));
      sb.append(System.lineSeparator());
    }

    if (adwEventHandlerProperties.getDateFormat() != null) {
      sb.append(
          String.format(
              "The ADW handler expects date data with the format [%s].",
              adwEventHandlerProperties.getDateFormat()));
      sb.append(System.lineSeparator());
    }
    if (adwEventHandlerProperties.getTimestampFormat() != null) {
      sb.append(
          String.format(
              "The ADW handler expects timestamp data with the format [%s].",
              adwEventHandlerProperties.getTimestampFormat()));
      sb.append(System.lineSeparator());
    }

    if (adwEventHandlerProperties.getTimestamptzFormat() != null) {
      sb.append(
          String.format(
              "The ADW handler expects timestamp with timezone data with the format [%s].",
              adwEventHandlerProperties.getTimestamptzFormat()));
      sb.append(System.lineSeparator());
    }

    // The same prefix fills both placeholders: the configured prefix, then an example name formed
    // as prefix plus target table name.
    sb.append(
        String.format(
            "The ADW handler will create staging table with a prefix of [%s]. The staging table name would be [%s<target table>]",
            adwEventHandlerProperties.getStagingTablePrefix(),
            adwEventHandlerProperties.getStagingTablePrefix()));
    sb.append(System.lineSeparator());

    sb.append(
        String.format(
            "The ADW handler will create staging table with the following additional columns [%s].",
            adwEventHandlerProperties.getStagingTableCols()));
    sb.append(System.lineSeparator());

    if (adwEventHandlerProperties.isAggregateStagingTableRows()) {
      sb.append(
          "The rows in the staging table will be aggregated. After aggregation, the staging table would have one row per key.");
      sb.append(System.lineSeparator());
    }

    // maxStatements is optional; when present it must lie in 1..250, so 0 or 251 throws while 1
    // and 250 are accepted.
    if (adwEventHandlerProperties.getMaxStatements() != null) {
      int maxStatements = adwEventHandlerProperties.getMaxStatements();
      if (maxStatements <= 0 || maxStatements > 250) {
        String str =
            String.format(
                "The number of active SQL statements [%s] is invalid. Please set a value between 1 and %s.",
                maxStatements, 250);

        logger.error(str);
        throw new ConfigException(str);
      } else {
        sb.append("The number of active SQL statements set to ")
            .append(maxStatements)
            .append(".");
        sb.append(System.lineSeparator());
      }
    }

    // maxConnections is only reported here; no range check is applied to it.
    if (adwEventHandlerProperties.getMaxConnections() != null) {
      sb.append("The maximum number of concurrent JDBC database connections to the target database set to ")
          .append(adwEventHandlerProperties.getMaxConnections())
          .append(".");
      sb.append(System.lineSeparator());
    }
    if (adwEventHandlerProperties.isDropStagingTablesOnShutdown()) {
      sb.append("On shutdown, staging tables created by the process will be dropped." )
              .append(".");
      sb.append(System.lineSeparator());
    } else {
      sb.append("On shutdown, staging tables created by the process will not be dropped." )
              .append(".");
      sb.append(System.lineSeparator());
    }
    sb.append("**** End ADW Event Handler - Configuration Summary ****");

    logger.info(sb.toString());
    return GGDataSource.Status.OK;
  }

  /**
   * Builds or looks up the client for this table from the current properties and the shared SQL
   * template instance, then asks it to create the object-store credential and keeps the returned
   * SQL in credentialSQLs. This happens on every call. A ConfigException is logged and turned into
   * a null return, which execute treats as an abend; other exceptions propagate.
   */
  private AutonomousDataWareHouseJDBCClient getDataWareHouseJDBCClient(TableName tableName) {
    AutonomousDataWareHouseJDBCClient dataWareHouseJDBCClient = null;
    try {
      dataWareHouseJDBCClient =
          AutonomousDataWareHouseJDBCClient.getInstance(
              adwEventHandlerProperties.getDriverClass(),
              adwEventHandlerProperties.getConnectionURL(),
              adwEventHandlerProperties.getUserName(),
              adwEventHandlerProperties.getPassword(),
              adwEventHandlerProperties.isGenerateSQL(),
              adwEventHandlerProperties.getDateFormat(),
              adwEventHandlerProperties.getTimestampFormat(),
              AutonomousDataWareHouseSQLTemplate.getInstance(),
              adwEventHandlerProperties.getStagingTableCols(),
              adwEventHandlerProperties.isAggregateStagingTableRows(),
              adwEventHandlerProperties.getMaxStatements(),
              tableName,
              adwEventHandlerProperties,
              adwEventHandlerProperties.isReportThroughput()
              );
      this.credentialSQLs = dataWareHouseJDBCClient
              .createObjectStoreCredential(adwEventHandlerProperties.getObjectStoreCredential());
    } catch (ConfigException e) {
      logger.error("Error creating JDBC connection.", e);
      dataWareHouseJDBCClient = null;
    }
    return dataWareHouseJDBCClient;
  }

  @Override
  public GGDataSource.Status execute(EventState upStreamState, EventState thisState) {
    Properties properties = upStreamState.getProperties();

    TableName tableName = upStreamState.getTableName();
    // Staging and merging are keyed by table, so a state without a table name cannot be processed.
    if (tableName == null) {
      logger.error("This handler requires its upstream event handler to set the table name.");
      return GGDataSource.Status.ABEND;
    }

    // The interlaced table name marks a file that mixes several tables; it is compared by equals
    // and rejected because each load needs one target table.
    if (tableName.equals(EventState.interlacedTableName)) {
      logger.error(
          "This handler requires its upstream File writer handler toset the [gg.handler.name.partitionByTable] configuration property to true");
      return GGDataSource.Status.ABEND;
    }

    // The client is fetched on every execute call, which also refreshes credentialSQLs.
    AutonomousDataWareHouseJDBCClient dataWareHouseJDBCClient =
        getDataWareHouseJDBCClient(tableName);
    if (dataWareHouseJDBCClient == null) {
      return GGDataSource.Status.ABEND;
    }

    // A metadata change is handed to the client before any staging, so the load below runs against
    // the updated table definition; a false result stops processing.
    if (upStreamState.metadataChange()) {
      if (!dataWareHouseJDBCClient.metadataChangeEvent(tableName)) return GGDataSource.Status.ABEND;
    }

    TableMetaData tableMetaData = upStreamState.getTableMetadata();

    logger.debug(
        "ADW Event handler execute() for table[{}] from thread id[{}] name[{}]",
        upStreamState.getTableName().getOriginalName(),
        Thread.currentThread().getId(),
        Thread.currentThread().getName());
    // A missing fw.location means no object-store handler sits upstream; this is checked before
    // CloudObject parses the rest.
    String location = properties.getProperty("fw.location");

    if (location == null) {
      logger.error(
          "This event handler does not have an upstream event handler."
              + "Please configure the S3 or OCI event handler and connect it's output to this handler.");
      return GGDataSource.Status.ABEND;
    }
    // invoke lower-cases the location, so the later equals("oci") tests work for any casing the
    // upstream wrote.
    CloudObject cloudObject = new CloudObject(properties).invoke();
    location = cloudObject.getLocation();
    String bucket;
    String region;
    String objectStoreDir;
    String objectStoreFileName;
    String prefixSeparator;
    // objectName is only set for the s3 and oci cases, so any other location (for example "gcs")
    // falls to the else branch and abends.
    if (location != null && cloudObject.getObjectName() != null) {
      bucket = cloudObject.getBucket();
      region = cloudObject.getRegion();
      objectStoreDir = cloudObject.getObjectStoreDir();
      objectStoreFileName = cloudObject.getObjectStoreFileName();
      prefixSeparator = cloudObject.getPrefixSeparator();
    } else {
      logger.error(
          "This event handler requires its upstream event handler to write files into AWS S3 or OCI ObjectStore."
              + "Please configure the S3 or OCI event handler and connect it's output to this handler.");
      return GGDataSource.Status.ABEND;
    }

    GGDataSource.Status status = GGDataSource.Status.OK;

    String target =
        dataWareHouseJDBCClient.getTableName(
            tableName.getSchemaName(), tableName.getShortName());

    // The staging columns setting is a comma-separated list, e.g. "a,b" yields the two names a and
    // b; no trimming is done, so "a, b" keeps the leading space on b.
    String colsCSV = adwEventHandlerProperties.getStagingTableCols();
    String[] cols = colsCSV.split(",");

    String format = upStreamState.getProperties().getProperty("fw.format");

    // These counts are captured now and passed as the first three elements of the merge and upsert
    // argument arrays.
    long deletes = upStreamState.getOperationCountInfo().getDeleteCount();
    long updates = upStreamState.getOperationCountInfo().getUpdateCount();
    long inserts = upStreamState.getOperationCountInfo().getInsertCount();

    // The audit history table lives in the target's schema and is named by prefix plus short table
    // name, e.g. prefix AH_ and table EMP give AH_EMP.
    String auditHistoryTable = dataWareHouseJDBCClient.getTableName(tableName.getSchemaName(),
            adwEventHandlerProperties.getAuditHistoryTablePrefix() + tableName.getShortName());
    boolean stageOnly = false;
    boolean isTempTable = true;
    String schema = null;
    // STAGE loads only the staging table and records the schema; both merge actions stage first
    // and merge afterwards. For an action outside these three cases, stageOnly stays false and
    // isTempTable stays true.
    switch (adwEventHandlerProperties.getAction()) {
      case STAGE: stageOnly = true; isTempTable = false; schema = tableName.getSchemaName(); break;
      case MERGE: stageOnly = false; isTempTable = false; schema=null; break;
      case MERGE_WITH_UPSERT: stageOnly = false; isTempTable = false; schema=null; break;
    }
    // The staging table is named with a null schema and prefix plus short table name, so tables
    // with the same short name in different schemas map to the same staging name.
    String staged =
        dataWareHouseJDBCClient.getTableName(
                null,
                adwEventHandlerProperties.getStagingTablePrefix() + tableName.getShortName());
    // The Object[] is positional, so its order must match what the client reads. The namespace and
    // prefix separator are filled only for oci; S3 gets empty strings.
    boolean ret =
        dataWareHouseJDBCClient.stage(
            target,
            staged,
            stageOnly, isTempTable,
            false,
                cols,
            adwEventHandlerProperties.isCopyToAuditHistoryTable(),
                auditHistoryTable,
            new Object[] {
              tableMetaData,
              location,
              bucket,
              objectStoreDir,
              objectStoreFileName,
              region,
              format,
              adwEventHandlerProperties.getObjectStoreCredential(),
              location.equals("oci") ? properties.getProperty("oci.bucket.namespace") : "",
              location.equals("oci") ? prefixSeparator : "" ,
                    properties.getProperty("fw.uuid"),
              "./dirout"
            });
    if (!ret) {
      return GGDataSource.Status.ABEND;
    }

    // Only MERGE and MERGE_WITH_UPSERT run a second step; STAGE stops after staging. Their
    // argument array is the stage array without the first element, prefixed by the delete, update
    // and insert counts.
    if (adwEventHandlerProperties.getAction() == AutonomousDataWareHouseEventHandlerProperties.Action.MERGE) {
      ret =
              dataWareHouseJDBCClient.merge(
                      target,
                      staged,
                      new Object[] {
                              deletes, updates, inserts,
                              tableMetaData,
                              location,
                              bucket, objectStoreDir, objectStoreFileName,
                              region, format, adwEventHandlerProperties.getObjectStoreCredential(),
                              location.equals("oci") ? properties.getProperty("oci.bucket.namespace") : "",
                              location.equals("oci") ? prefixSeparator : "" ,
                              properties.getProperty("fw.uuid"),
                              "./dirout"
                      });
      if (!ret) {
        return GGDataSource.Status.ABEND;
      }
    } else if (adwEventHandlerProperties.getAction() == AutonomousDataWareHouseEventHandlerProperties.Action.MERGE_WITH_UPSERT) {
      ret =
              dataWareHouseJDBCClient.mergeWithUpsert(
                      target,
                      staged,
                      new Object[] {
                              deletes, updates, inserts,
                              tableMetaData,
                              location,
                              bucket, objectStoreDir, objectStoreFileName,
                              region, format, adwEventHandlerProperties.getObjectStoreCredential(),
                              location.equals("oci") ? properties.getProperty("oci.bucket.namespace") : "",
                              location.equals("oci") ? prefixSeparator : "" ,
                              properties.getProperty("fw.uuid"),
                              "./dirout"
                      });
      if (!ret) {
        return GGDataSource.Status.ABEND;
      }
    }

    // The upstream handler signals through fw.truncated; when it is "true" the target is truncated
    // after staging and any merge, and a missing property counts as false.
    boolean truncatePostMerge = Boolean.parseBoolean(properties.getProperty("fw.truncated", "false"));
    if (truncatePostMerge) {
      if (!dataWareHouseJDBCClient.truncateTable(target)) {
        return GGDataSource.Status.ABEND;
      }
    }

    // In generate-SQL mode the statements the client collected are written to a file. Credential
    // SQL comes first, and it is cleared so it is written once for this set of credentials.
    if (adwEventHandlerProperties.isGenerateSQL()) {
      List<String> sqls = new LinkedList<>();
      if (credentialSQLs != null) {
        sqls.addAll(credentialSQLs);
        credentialSQLs = null;
      }
      sqls.addAll(dataWareHouseJDBCClient.getTableSQLs());
      // An empty list writes no file. Otherwise the header block comment records the action and
      // the enabled options ahead of the statements.
      if (!sqls.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append("/*")
            .append(System.lineSeparator())
            .append("Action: ")
            .append(adwEventHandlerProperties.getAction())
            .append(System.lineSeparator());
        if (adwEventHandlerProperties.isCopyToAuditHistoryTable()) {
          sb.append("The operation data will also be copied to audit history table.")
                  .append(System.lineSeparator());
        }
        if (adwEventHandlerProperties.isAggregateStagingTableRows()) {
          // Aggregation is only noted for merge actions, since STAGE never reads the staging table
          // back.
          if (!adwEventHandlerProperties.getAction().equals(AutonomousDataWareHouseEventHandlerProperties.Action.STAGE)) {
            sb.append("The staging table rows will be aggregated.").append(System.lineSeparator());
          }
        }
        sb.append("*/").append(System.lineSeparator());
        // The file name is generateSQLDir, a path separator, target, an underscore, the current
        // epoch milliseconds and ".sql". For a target S.T at 1000 ms this is <dir>/S.T_1000.sql,
        // so repeated loads of one table get distinct files.
        ret =
          dataWareHouseJDBCClient.generateSQL(
              sqls,
              adwEventHandlerProperties.getGenerateSQLDir()
                  + File.separator
                  + target
                  + "_"
                  + System.currentTimeMillis()
                  + ".sql",
              System.lineSeparator(),
              System.lineSeparator() + "commit;",
                      sb.toString());

        if (!ret) {
          return GGDataSource.Status.ABEND;
        }
      }
    }

    // The upstream state is copied onward only after every step succeeded, so a child handler sees
    // this handler's input only for completed loads.
    thisState.copyEventState(upStreamState);
    return status;
  }

  @Override
  public GGDataSource.Status successCallback(EventState upStreamState, EventState thisState) {
    Properties properties = thisState.getProperties();

    CloudObject cloudObject = new CloudObject(properties).invoke();
    String location = cloudObject.getLocation();
    String bucket = cloudObject.getBucket();
    String region = cloudObject.getRegion();
    String objectName = cloudObject.getObjectName();
    TableName tableName = upStreamState.getTableName();
    logger.debug(
        "ADW Event handler successCallback() for table[{}] from thread id[{}] name[{}] location[{}] bucket[{}] region[{}] objectName[{}]",
        tableName.getOriginalName(),
        Thread.currentThread().getId(),
        Thread.currentThread().getName(),
        location,
        bucket,
        region,
        objectName);
    return GGDataSource.Status.OK;
  }

  @Override
  public void failureCallback(EventState upStreamState, EventState thisState) {
    Properties properties = thisState.getProperties();
    String location;
    String bucket;
    String region;
    String objectName;
    TableName tableName;
    if (properties != null) {
      String success = properties.getProperty("eh.success");
      if (success != null && success.equals("true")) {
        CloudObject cloudObject = new CloudObject(properties).invoke();
        location = cloudObject.getLocation();
        bucket = cloudObject.getBucket();
        region = cloudObject.getRegion();
        objectName = cloudObject.getObjectName();
        tableName = upStreamState.getTableName();
        String errorMessage =
            String.format(
                "ADW event handler failure, rolling back transaction. Table[%s] location[%s] bucket[%s] region[%s] objectName[%s]",
                tableName, location, bucket, region, objectName);
        logger.error(errorMessage);
        // This overload only looks up the client already created for the table and may return
        // null, in which case there is nothing to roll back.
        AutonomousDataWareHouseJDBCClient dataWareHouseJDBCClient =
            AutonomousDataWareHouseJDBCClient.getInstance(tableName);
        if (dataWareHouseJDBCClient != null) {
          dataWareHouseJDBCClient.rollback();
        }
      }
    }
  }

  @Override
  public void destroy() {
    logger.info("Destroying the ADW Event Handler.");
    // Closes every client created for any table, passing true to closeAll; after this the handler
    // holds no connections.
    AutonomousDataWareHouseJDBCClient.closeAll(true);
  }

  /**
   * Each setter below only forwards its value into the shared properties object; values must
   * arrive before init so that it validates and reports them.
   */
  public void setFinalizeAction(String action) {
    this.adwEventHandlerProperties.setFinalizeAction(action);
  }

  public void setDriverClass(String driverClass) {
    this.adwEventHandlerProperties.setDriverClass(driverClass);
  }

  public void setConnectionURL(String connectionURL) {
    this.adwEventHandlerProperties.setConnectionURL(connectionURL);
  }

  public void setPassword(String password) {
    this.adwEventHandlerProperties.setPassword(password);
  }

  public void setUserName(String userName) {
    this.adwEventHandlerProperties.setUserName(userName);
  }

  public void setGenerateSQL(boolean generateSQL) {
    this.adwEventHandlerProperties.setGenerateSQL(generateSQL);
  }

  public void setStagingTablePrefix(String stagingTablePrefix) {
    this.adwEventHandlerProperties.setStagingTablePrefix(stagingTablePrefix);
  }

  /**
   * The action chosen here drives the STAGE, MERGE or MERGE_WITH_UPSERT switch in execute and the
   * header of generated SQL files.
   */
  public void setAction(String action) {
    this.adwEventHandlerProperties.setAction(action);
  }

  /**
   * Comma-separated extra staging columns; execute splits this string on commas for every load.
   */
  public void setStagingTableCols(String stagingTableCols) {
    this.adwEventHandlerProperties.setStagingTableCols(stagingTableCols);
  }

  public void setGenerateSQLDir(String generateSQLDir) {
    this.adwEventHandlerProperties.setGenerateSQLDir(generateSQLDir);
  }

  public void setAuditHistoryTablePrefix(String auditHistoryTablePrefix) {
    this.adwEventHandlerProperties.setAuditHistoryTablePrefix(auditHistoryTablePrefix);
  }

  public void setCopyToAuditHistoryTable(boolean copyToAuditHistoryTable) {
    this.adwEventHandlerProperties.setCopyToAuditHistoryTable(copyToAuditHistoryTable);
  }

  public void setAggregateStagingTableRows(boolean aggregateStagingTableRows) {
    this.adwEventHandlerProperties.setAggregateStagingTableRows(aggregateStagingTableRows);
  }

  public void setDelimiter(String delimiter) {
    this.adwEventHandlerProperties.setDelimiter(delimiter);
  }

  public void setObjectStoreCredential(String objectStoreCredential) {
    this.adwEventHandlerProperties.setObjectStoreCredential(objectStoreCredential);
  }

  public void setTrimSpaces(String trimSpaces) {
    this.adwEventHandlerProperties.setTrimSpaces(trimSpaces);
  }

  public void setCharacterSet(String characterSet) {
    this.adwEventHandlerProperties.setCharacterSet(characterSet);
  }

  public void setSkipHeaders(int skipHeaders) {
    this.adwEventHandlerProperties.setSkipHeaders(skipHeaders);
  }

  public void setEscape(boolean escape) {
    this.adwEventHandlerProperties.setEscape(escape);
  }

  public void setIgnoreBlankLines(boolean ignoreBlankLines) {
    this.adwEventHandlerProperties.setIgnoreBlankLines(ignoreBlankLines);
  }

  public void setQuote(String quote) {
    this.adwEventHandlerProperties.setQuote(quote);
  }

  public void setIgnoreMissingColumns(boolean ignoreMissingColumns) {
    this.adwEventHandlerProperties.setIgnoreMissingColumns(ignoreMissingColumns);
  }

  public void setTruncateCol(boolean truncateCol) {
    this.adwEventHandlerProperties.setTruncateCol(truncateCol);
  }

  public void setRemoveQuotes(boolean removeQuotes) {
    this.adwEventHandlerProperties.setRemoveQuotes(removeQuotes);
  }

  public void setBlankAsNull(boolean blankAsNull) {
    this.adwEventHandlerProperties.setBlankAsNull(blankAsNull);
  }

  public void setDateFormat(String dateFormat) {
    this.adwEventHandlerProperties.setDateFormat(dateFormat);
  }

  public void setTimestampFormat(String timestampFormat) {
    this.adwEventHandlerProperties.setTimestampFormat(timestampFormat);
  }

  public void setTimestamptzFormat(String timestamptzFormat) {
    this.adwEventHandlerProperties.setTimestamptzFormat(timestamptzFormat);
  }

  public void setTimestampltzFormat(String timestampltzFormat) {
    this.adwEventHandlerProperties.setTimestampltzFormat(timestampltzFormat);
  }

  public void setConversionErrors(String conversionErrors) {
    this.adwEventHandlerProperties.setConversionErrors(conversionErrors);
  }

  public void setRejectLimit(int rejectLimit) {
    this.adwEventHandlerProperties.setRejectLimit(rejectLimit);
  }

  public void setCompression(String compression) {
    this.adwEventHandlerProperties.setCompression(compression);
  }

  public void setCreateUniqueIndexOnPosition(boolean createUniqueIndexOnPosition) {
    this.adwEventHandlerProperties.setCreateUniqueIndexOnPosition(createUniqueIndexOnPosition);
  }

  public void setUseExternalTableForStaging(boolean useExternalTableForStaging) {
    this.adwEventHandlerProperties.setUseExternalTableForStaging(useExternalTableForStaging);
  }

  /**
   * Stored into the properties object; init rejects values outside 1..250.
   */
  public void setMaxStatements(int maxStatements) {
    this.adwEventHandlerProperties.setMaxStatements(maxStatements);
  }

  public void setDropStagingTablesOnShutdown(boolean dropStagingTablesOnShutdown) {
    this.adwEventHandlerProperties.setDropStagingTablesOnShutdown(dropStagingTablesOnShutdown);
  }

  public void setReportThroughput(boolean reportThroughput) {
    this.adwEventHandlerProperties.setReportThroughput(reportThroughput);
  }

  /**
   * Stored into the properties object; init only logs it and applies no range check.
   */
  public void setMaxConnections(int maxConnections) {
    this.adwEventHandlerProperties.setMaxConnections(maxConnections);
  }

  public void setUseColumnListForAvroExternalTable(boolean useColumnListForAvroExternalTable) {
    this.adwEventHandlerProperties.setUseColumnListForAvroExternalTable(useColumnListForAvroExternalTable);
  }

  public void setMapDateAndTimestampAsString(boolean mapDateAndTimestampAsString) {
    this.adwEventHandlerProperties.setMapDateAndTimestampAsString(mapDateAndTimestampAsString);
  }

  public void setGatherTableStats(boolean gatherTableStats) {
    this.adwEventHandlerProperties.setGatherTableStats(gatherTableStats);
  }

  public void setGatherStagingTableStats(boolean gatherStagingTableStats) {
    this.adwEventHandlerProperties.setGatherStagingTableStats(gatherStagingTableStats);
  }

  /**
   * Inner class that parses the object-store coordinates from one Properties snapshot; the getters
   * return null until invoke has run, and execute, successCallback and failureCallback each build
   * a fresh instance.
   */
  private class CloudObject {
    private Properties properties;
    private String location;
    private String bucket;
    private String region;
    private String objectName;
    private String objectStoreDir;
    private String objectStoreFileName;

    public String getObjectStoreDir() {
      return objectStoreDir;
    }

    public String getObjectStoreFileName() {
      return objectStoreFileName;
    }

    public String getPrefixSeparator() {
      return prefixSeparator;
    }

    /**
     * For S3 the separator is always "/", while for OCI it comes from the
     * oci.object.prefix.separator property.
     */
    private String prefixSeparator;

    public CloudObject(Properties properties) {
      this.properties = properties;
    }

    public String getLocation() {
      return location;
    }

    public String getBucket() {
      return bucket;
    }

    public String getRegion() {
      return region;
    }

    public String getObjectName() {
      return objectName;
    }

    // Reads the object store details written by the upstream S3 or OCI handler.
    public CloudObject invoke() {
      // bucket and region are reset on every call, so a location that is not recognized leaves
      // them null.
      location = properties.getProperty("fw.location");
      bucket = null;
      region = null;
      if (location == null) {
        return this;
      } else {
        // Lower-casing lets "S3" or "OCI" match the cases below and makes the stored location the
        // lower-case form that execute compares against.
        location = location.toLowerCase();
        switch (location) {
          case "s3":
            objectStoreDir = properties.getProperty("fw.datafiledir");
            objectStoreFileName = properties.getProperty("fw.datafilename");
            bucket = properties.getProperty("s3.bucket");
            region = properties.getProperty("aws.region");
            prefixSeparator = "/";
            break;
          case "oci":
            objectStoreDir = properties.getProperty("fw.datafiledir");
            objectStoreFileName = properties.getProperty("fw.datafilename");
            bucket = properties.getProperty("oci.bucket");
            region = properties.getProperty("oci.region");
            prefixSeparator = properties.getProperty("oci.object.prefix.separator");
            break;
          default:
            // Any other location has no object name, which execute treats as an abend.
            return this;
        }
      }
      // Joined as directory, separator and file name, e.g. dir out, separator "/" and file t.json
      // give out/t.json. String concatenation never yields null, so objectName is set whenever the
      // s3 or oci case ran.
      objectName = objectStoreDir + prefixSeparator + objectStoreFileName;
      return this;
    }
  }
}
