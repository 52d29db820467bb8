package oracle.goldengate.eventhandler.adw;

import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Autonomous data house event handler properties.
 */
public class AutonomousDataWareHouseEventHandlerProperties {

  private static final Logger logger = LoggerFactory.getLogger(AutonomousDataWareHouseEventHandlerProperties.class);

  /**
   * Holds the fully qualified class name as a string, so this class never loads it itself.
   */
  private String driverClass = "oracle.jdbc.pool.OracleDataSource";
  private String connectionURL;
  private String userName;
  private String password;
  private boolean generateSQL;
  /**
   * Relative path, so it resolves against the process working directory.
   */
  private String generateSQLDir = "./dirsql";
  /**
   * Read once, when the instance is created, from the JVM system property GROUPNAME. When that
   * property is unset, the prefix is just "_STAGE_". A later setStagingTablePrefix call replaces
   * the whole value, including the group name part.
   */
  private String stagingTablePrefix = System.getProperty("GROUPNAME","") + "_STAGE_";
  /**
   * Comma separated and expected in lower case, the same form that setStagingTableCols stores.
   */
  private String stagingTableCols = "optype,position";
  private String auditHistoryTablePrefix = "HISTORICAL_";
  private boolean copyToAuditHistoryTable = false;
  private boolean aggregateStagingTableRows = true;

  /**
   * Default field separator for the staged data, used unless setDelimiter replaces it.
   */
  private String delimiter = "|";
  /**
   * The external table settings from here down up to delimiter are boxed and start as null. A null
   * value lets a caller tell "not configured" apart from an explicit false or zero. Code that
   * unboxes these getters directly will throw on null.
   */
  private String trimSpaces;
  private String characterSet;
  private Integer skipHeaders;
  private Boolean escape;
  private Boolean ignoreBlankLines;
  private String quote;
  private Boolean ignoreMissingColumns;
  private Boolean truncateCol;
  private Boolean removeQuotes;
  /**
   * Unlike the other boxed settings, this one starts as true rather than null.
   */
  private Boolean blankAsNull = true;
  /**
   * These are Oracle datetime format models, not Java patterns. For example, FF9 means nine
   * fractional second digits and TZH:TZM means the time zone hour and minute offset.
   */
  private String dateFormat = "YYYY-MM-DD HH24:MI:SS";
  private String timestampFormat = "YYYY-MM-DD HH24:MI:SS.FF9";
  private String timestamptzFormat = "YYYY-MM-DD HH24:MI:SS.FF9 TZH:TZM";
  /**
   * This one has no default, unlike the three formats above it.
   */
  private String timestampltzFormat;
  private String conversionErrors;
  private Integer rejectLimit;
  private String compression;
  private boolean createUniqueIndexOnPosition =false;

  private boolean useExternalTableForStaging = true;
  /**
   * Boxed with a non-null default. A caller can still set it to null, and unboxing it later would
   * then throw.
   */
  private Integer maxStatements = 250;
  private boolean dropStagingTablesOnShutdown = false;
  /**
   * Same rule as maxStatements: it is non-null by default, but the setter accepts null.
   */
  private Integer maxConnections = 10;
  private boolean reportThroughput = false;
  private boolean useColumnListForAvroExternalTable=true;
  private boolean mapDateAndTimestampAsString=true;



  /**
   * The enum Action.
   */
  public enum Action {
    /**
     * STAGE rows into staging table of Oracle ADW.
     */
    STAGE,
    /**
     * MERGE staging table data with live tables in Oracle ADW.
     */
    MERGE,
    /**
     * MERGE file data with live tables in Oracle ADW.
     */
    MERGE_WITH_UPSERT
  }

  /**
   * MERGE applies when the action is never configured.
   */
  private Action action = Action.MERGE;

  /**
   * Gets the action.
   *
   * @return the action.
   */
  public Action getAction() {
    return action;
  }

  /**
   * Set the action handling type.
   *
   * @param action the event handler action
   */
  public void setAction(String action) {
    // Matching ignores case, so "Stage", "MERGE" and "MergeWithUpsert" are all accepted. A null
    // argument throws NullPointerException before any ConfigException can be raised. When the
    // value is rejected, the current action stays as it was, which is MERGE unless it was set
    // before.
    if (action.equalsIgnoreCase("stage")) {
      this.action = Action.STAGE;
    } else if (action.equalsIgnoreCase("merge")) {
      this.action = Action.MERGE;
    } else if (action.equalsIgnoreCase("mergeWithUpsert")) {
        // The accepted spelling is the single word "mergeWithUpsert", not the enum constant name
        // MERGE_WITH_UPSERT. Passing "merge_with_upsert" is rejected.
        this.action=Action.MERGE_WITH_UPSERT;
    } else {
      // The message lists every spelling the branches above accept. Keep the list in step with
      // them when an action is added.
      String err = "The ADW Event handler action of ["
          + action
          + "] is not supported.  One of [stage,merge,mergeWithUpsert] is supported.";
      logger.error(err);
      throw new ConfigException(err);
    }
  }

  /**
   * Starts at the only value that setFinalizeAction accepts.
   */
  private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;

  /**
   * Set finalize action.
   *
   * @param action The finalized action.
   */
  public void setFinalizeAction(String action){
    // Only the value that ACTION_NONE accepts gets through. Any other value is logged and fails
    // configuration, so this setter can never move the field away from ACTION_NONE.
    if(FWFinalizeAction.ACTION_NONE.compareAction(action)){
      this.finalizeAction = FWFinalizeAction.ACTION_NONE;
      return;
    }
    String err = "The ADW Event handler finalize action of ["
        + action
        + "] is not supported.  Only [none] is supported.";
    logger.error(err);
    throw new ConfigException(err);
  }

  /**
   * Get finalized action.
   * @return The finalized action.
   */
  public FWFinalizeAction getFinalizeAction() {
    return finalizeAction;
  }

  /**
   * Gets driver class.
   *
   * @return JDBC driver class
   */
  public String getDriverClass() {
    return this.driverClass;
  }

  /**
   * Sets driver class.
   *
   * @param driverClass JDBC driver class
   */
  public void setDriverClass(String driverClass) {
    this.driverClass = driverClass;
  }

  /**
   * Gets connection url.
   *
   * @return JDBC connection URL
   */
  public String getConnectionURL() {
    return connectionURL;
  }

  /**
   * Sets connection url.
   *
   * @param connectionURL JDBC connection URL
   */
  public void setConnectionURL(String connectionURL) {
    this.connectionURL = connectionURL;
  }

  /**
   * Gets user name.
   *
   * @return Database Username
   */
  public String getUserName() {
    return userName;
  }

  /**
   * Sets user name.
   *
   * @param userName Database username
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Gets password.
   *
   * @return Database password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Sets password.
   *
   * @param password Database password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * returns true if SQL statements have to be generated.
   *
   * @return boolean
   */
  public boolean isGenerateSQL() {
    return generateSQL;
  }

  /**
   * Sets generatedSQL value.
   *
   * @param generateSQL Should SQL be generated
   */
  public void setGenerateSQL(boolean generateSQL) {
    this.generateSQL = generateSQL;
  }

  /**
   * Gets table prefix to be used for staging tables.
   *
   * @return prefix
   */
  public String getStagingTablePrefix() {
    return stagingTablePrefix;
  }

  /**
   * Sets staging table prefix.
   *
   * @param stagingTablePrefix prefix
   */
  public void setStagingTablePrefix(String stagingTablePrefix) {
    this.stagingTablePrefix = stagingTablePrefix;
  }


  /**
   * Gets staging table cols.
   *
   * @return the staging table cols
   */
  public String getStagingTableCols() {
    return stagingTableCols;
  }

  /**
   * Sets staging table cols, stored in lower case.
   *
   * @param stagingTableCols comma separated column names
   */
  public void setStagingTableCols(String stagingTableCols) {
    // Lower-casing makes later comparisons of column names independent of how the user cased them.
    // For example, "OPTYPE,Position" is stored as "optype,position", which matches the default. A
    // null argument throws NullPointerException. The default value is never passed through this
    // method, so it must already be lower case.
    this.stagingTableCols=stagingTableCols.toLowerCase();
  }

  /**
   * Sets directory name where SQL statements have to be cached.
   *
   * @param generateSQLDir directory name
   */
  public void setGenerateSQLDir(String generateSQLDir) {
    // Null and the empty string are both rejected, and the "./dirsql" default stays in place. A
    // string made only of blanks is not empty, so it passes this check.
    if (generateSQLDir != null && !generateSQLDir.isEmpty()) {
      this.generateSQLDir = generateSQLDir;
    } else {
      // The message names the generateSQL setting even though the value that was checked is the
      // directory.
      String err = String.format("The configuration value [%s] for generateSQL is invalid",
              generateSQLDir);
      logger.error(err);
      throw new ConfigException(err);
    }
  }

  /**
   * Gets generate sql dir.
   *
   * @return the name of the directory where SQL statements are cached
   */
  public String getGenerateSQLDir() {
    return generateSQLDir;
  }

  /**
   * Gets audit history table.
   *
   * @return the prefix of the audit history table where all historical row data and operation
   */
  public String getAuditHistoryTablePrefix() {
    return auditHistoryTablePrefix;
  }

  /**
   * Sets name of audit history table.
   *
   * @param auditHistoryTablePrefix table prefix
   */
  public void setAuditHistoryTablePrefix(String auditHistoryTablePrefix) {
    this.auditHistoryTablePrefix = auditHistoryTablePrefix;
  }

  /**
   * Is copyToAuditHistoryTable? If true, all insert/updat/delete operations are copied to an
   * audit table.
   *
   * @return the copyToAuditHistoryTable
   */
  public boolean isCopyToAuditHistoryTable() {
    return copyToAuditHistoryTable;
  }

  /**
   * Sets copy to audit history table.
   *
   * @param copyToAuditHistoryTable boolean
   */
  public void setCopyToAuditHistoryTable(boolean copyToAuditHistoryTable) {
    this.copyToAuditHistoryTable = copyToAuditHistoryTable;
  }

  /**
   * Is aggregateStagingTableRows? If true, the staging table is aggregated and only the most
   * recent op is merged into live table.
   *
   * @return the aggregateStagingTableRows
   */
  public boolean isAggregateStagingTableRows() {
    return aggregateStagingTableRows;
  }

  /**
   * Sets aggregate staging table rows.
   *
   * @param aggregateStagingTableRows boolean
   */
  public void setAggregateStagingTableRows(boolean aggregateStagingTableRows) {
    this.aggregateStagingTableRows = aggregateStagingTableRows;
  }


  /**
   * Null until it is configured. No default is supplied.
   */
  private String objectStoreCredential=null;

  /**
   * Get Object Store Credential.
   * @return  object store credential
   */
  public String getObjectStoreCredential() {
    return objectStoreCredential;
  }

  /**
   * Set Object Store Credential.
   *
   * @param  objectStoreCredential object store credential
   */
  public void setObjectStoreCredential(String objectStoreCredential) {
    this.objectStoreCredential = objectStoreCredential;
  }

  //**** Following set of config params are used for external table
  /**
   * Gets trim spaces.
   *
   * @return the trim spaces
   */
  public String getTrimSpaces() {
    return trimSpaces;
  }

  /**
   * Sets trim spaces.
   *
   * @param trimSpaces the trim spaces
   */
  public void setTrimSpaces(String trimSpaces) {
    this.trimSpaces = trimSpaces;
  }

  /**
   * Gets character set.
   *
   * @return the character set
   */
  public String getCharacterSet() {
    return characterSet;
  }

  /**
   * Sets characterset.
   *
   * @param characterSet the character set
   */
  public void setCharacterSet(String characterSet) {
    this.characterSet = characterSet;
  }

  /**
   * Gets skip headers.
   *
   * @return the skip headers
   */
  public Integer getSkipHeaders() {
    return skipHeaders;
  }

  /**
   * Sets skip headers.
   *
   * @param skipHeaders the skip headers
   */
  public void setSkipHeaders(Integer skipHeaders) {
    this.skipHeaders = skipHeaders;
  }

  /**
   * Gets escape.
   *
   * @return the escape
   */
  public Boolean getEscape() {
    return escape;
  }

  /**
   * Sets escape.
   *
   * @param escape the escape
   */
  public void setEscape(Boolean escape) {
    this.escape = escape;
  }

  /**
   * Gets ignore blank lines.
   *
   * @return the ignore blank lines
   */
  public Boolean getIgnoreBlankLines() {
    return ignoreBlankLines;
  }

  /**
   * Sets ignore blank lines.
   *
   * @param ignoreBlankLines the ignore blank lines
   */
  public void setIgnoreBlankLines(Boolean ignoreBlankLines) {
    this.ignoreBlankLines = ignoreBlankLines;
  }

  /**
   * Gets quote.
   *
   * @return the quote
   */
  public String getQuote() {
    return quote;
  }

  /**
   * Sets quote.
   *
   * @param quote the quote
   */
  public void setQuote(String quote) {
    this.quote = quote;
  }

  /**
   * Gets ignore missing columns.
   *
   * @return the ignore missing columns
   */
  public Boolean getIgnoreMissingColumns() {
    return ignoreMissingColumns;
  }

  /**
   * Sets ignore missing columns.
   *
   * @param ignoreMissingColumns the ignore missing columns
   */
  public void setIgnoreMissingColumns(Boolean ignoreMissingColumns) {
    this.ignoreMissingColumns = ignoreMissingColumns;
  }

  /**
   * Gets truncate col.
   *
   * @return the truncate col
   */
  public Boolean getTruncateCol() {
    return truncateCol;
  }

  /**
   * Sets truncate col.
   *
   * @param truncateCol the truncate col
   */
  public void setTruncateCol(Boolean truncateCol) {
    this.truncateCol = truncateCol;
  }

  /**
   * Gets remove quotes.
   *
   * @return the remove quotes
   */
  public Boolean getRemoveQuotes() {
    return removeQuotes;
  }

  /**
   * Sets remove quotes.
   *
   * @param removeQuotes the remove quotes
   */
  public void setRemoveQuotes(Boolean removeQuotes) {
    this.removeQuotes = removeQuotes;
  }

  /**
   * Gets blank as null.
   *
   * @return the blank as null
   */
  public Boolean getBlankAsNull() {
    return blankAsNull;
  }

  /**
   * Sets blank as null.
   *
   * @param blankAsNull the blank as null
   */
  public void setBlankAsNull(Boolean blankAsNull) {
    this.blankAsNull = blankAsNull;
  }

  /**
   * Gets date format.
   *
   * @return the date format
   */
  public String getDateFormat() {
    return dateFormat;
  }

  /**
   * Sets date format.
   *
   * @param dateFormat the date format
   */
  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  /**
   * Gets timestamp format.
   *
   * @return the timestamp format
   */
  public String getTimestampFormat() {
    return timestampFormat;
  }

  /**
   * Sets timestamp format.
   *
   * @param timestampFormat the timestamp format
   */
  public void setTimestampFormat(String timestampFormat) {
    this.timestampFormat = timestampFormat;
  }

  /**
   * Gets timestamptz format.
   *
   * @return the timestamptz format
   */
  public String getTimestamptzFormat() {
    return timestamptzFormat;
  }

  /**
   * Sets timestamptz format.
   *
   * @param timestamptzFormat the timestamptz format
   */
  public void setTimestamptzFormat(String timestamptzFormat) {
    this.timestamptzFormat = timestamptzFormat;
  }

  /**
   * Gets timestampltz format.
   *
   * @return the timestampltz format
   */
  public String getTimestampltzFormat() {
    return timestampltzFormat;
  }

  /**
   * Sets timestampltz format.
   *
   * @param timestampltzFormat the timestampltz format
   */
  public void setTimestampltzFormat(String timestampltzFormat) {
    this.timestampltzFormat = timestampltzFormat;
  }

  /**
   * Gets conversion errors.
   *
   * @return the conversion errors
   */
  public String getConversionErrors() {
    return conversionErrors;
  }

  /**
   * Sets conversion errors.
   *
   * @param conversionErrors the conversion errors
   */
  public void setConversionErrors(String conversionErrors) {
    this.conversionErrors = conversionErrors;
  }

  /**
   * Gets reject limit, the maximum number of conversion errors to allow before terminating
   * the load job.
   *
   * @return the reject limit
   */
  public Integer getRejectLimit() {
    return rejectLimit;
  }

  /**
   * Sets reject limit.
   *
   * @param rejectLimit the reject limit
   */
  public void setRejectLimit(Integer rejectLimit) {
    // Null means no limit was configured here. No value of zero or more is imposed.
    this.rejectLimit = rejectLimit;
  }

  /**
   * Gets compression.
   *
   * @return the compression
   */
  public String getCompression() {
    return compression;
  }

  /**
   * Sets compression.
   *
   * @param compression the compression
   */
  public void setCompression(String compression) {
    this.compression = compression;
  }

  /**
   * Get delimiter.
   *
   * @return the delimiter
   */
  public String getDelimiter() {
    return this.delimiter;
  }

  /**
   * Sets delimiter.
   *
   * @param delimiter character
   */
  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  /**
   * Is createUniqueIndexOnPosition.
   * @return boolean value.
   */

  public boolean isCreateUniqueIndexOnPosition() {
    return createUniqueIndexOnPosition;
  }

  /**
   * Sets createUniqueIndexOnPosition
   * @param createUniqueIndexOnPosition
   */
  public void setCreateUniqueIndexOnPosition(boolean createUniqueIndexOnPosition) {
    this.createUniqueIndexOnPosition = createUniqueIndexOnPosition;
  }

  //**** End of External Table

  /**
   * Use external table, if false then JDBC batch mode is used.
   *
   * @return boolean
   */
  public boolean isUseExternalTableForStaging() {
    return useExternalTableForStaging;
  }

  /**
   * UseExternalTable true if external tables are to be used, else set to false for batchJDBC.
   *
   * @param useExternalTableForStaging boolean
   */
  public void setUseExternalTableForStaging(boolean useExternalTableForStaging) {
    this.useExternalTableForStaging = useExternalTableForStaging;
  }

  /**
   * Gets max statements.
   *
   * @return the max statements
   */
  public Integer getMaxStatements() {
    return maxStatements;
  }

  /**
   * Sets max statements.
   *
   * @param maxStatements the max statements
   */
  public void setMaxStatements(Integer maxStatements) {
    this.maxStatements = maxStatements;
  }

  /**
   * Is DropStagingTables...
   *
   * @return the dropStagingTablesOnShutdown
   */
  public boolean isDropStagingTablesOnShutdown() {
    return dropStagingTablesOnShutdown;
  }

  /**
   * Sets drop staging tables on shutdown.
   *
   * @param dropStagingTablesOnShutdown boolean
   */
  public void setDropStagingTablesOnShutdown(boolean dropStagingTablesOnShutdown) {
    this.dropStagingTablesOnShutdown = dropStagingTablesOnShutdown;
  }

  /**
   * Gets max connections.
   *
   * @return the max connections
   */
  public Integer getMaxConnections() {
    return maxConnections;
  }

  /**
   * Sets max connections.
   *
   * @param maxConnections the max connections
   */
  public void setMaxConnections(Integer maxConnections) {
    this.maxConnections = maxConnections;
  }

  /**
   * Is reportThroughput? If true, the op and byte throughput in GG is reported into the LOG file.
   *
   * @return the reportThroughput
   */
  public boolean isReportThroughput() {
    return reportThroughput;
  }

  /**
   * Sets reportThroughput
   *
   * @param reportThroughput boolean
   */
  public void setReportThroughput(boolean reportThroughput) {
    this.reportThroughput = reportThroughput;
  }

  /**
   * The boolean returned decided if the user wanted to use the column list in the control file
   * for external tables. Set to true by default
   * @return boolean
   */
  public boolean isUseColumnListForAvroExternalTable() {
    return useColumnListForAvroExternalTable;
  }

  /**
   * Set boolean if columnlist should be used or not
   * @param useColumnListForAvroExternalTable boolean
   */
  public void setUseColumnListForAvroExternalTable(
      boolean useColumnListForAvroExternalTable) {
    this.useColumnListForAvroExternalTable = useColumnListForAvroExternalTable;
  }

  /**
   * The boolean returned decided if date and timestamp are represented as string
   * types in external table. Set to true by default
   * @return boolean
   */
  public boolean isMapDateAndTimestampAsString() {
    return mapDateAndTimestampAsString;
    }

  /**
   * Set boolean  represents as string types in external table
   * for  date and timestamp
   * @param  mapDateAndTimestampAsString mapDateAndTimestampAsString boolean
   */
  public void setMapDateAndTimestampAsString(boolean mapDateAndTimestampAsString) {
    this.mapDateAndTimestampAsString = mapDateAndTimestampAsString;
  }

  /**
   * Off by default. The getter has no "is" prefix, so bean-style lookup by name would not find it
   * as a property.
   */
  private boolean gatherTableStats=false;
  /**
   * Set boolean if the table stats should be gathered after the Merge op.
   * @param gatherTableStats boolean
   */
  public void setGatherTableStats(boolean gatherTableStats){
    this.gatherTableStats=gatherTableStats;
  }

  /**
   * Get if we need to gather table stats after the merge op
   * @return the boolean value
   */
  public boolean gatherTableStats() {
    return gatherTableStats;
  }

  /**
   * Off by default. Like gatherTableStats, its getter has no "is" or "get" prefix.
   */
  private  boolean gatherStagingTableStats=false;

  /**
   * Set boolean if the staging table stats should be gathered after the Merge op.
   * @param gatherStagingTableStats boolean
   */
  public void setGatherStagingTableStats(boolean gatherStagingTableStats){
    this.gatherStagingTableStats=gatherStagingTableStats;
  }
  /**
   * Get if we need to gather staging table stats after the merge op
   * @return the boolean value
   */
  public boolean gatherStagingTableStats() {
    return gatherStagingTableStats;

  }




}
