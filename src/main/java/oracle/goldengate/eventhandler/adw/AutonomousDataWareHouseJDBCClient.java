/*
 * Moves captured change data from object-storage files into an Oracle data warehouse through
 * staging tables, then merges it into the target tables, on top of a generic JDBC warehouse
 * client. getInstance hands out one client per target table, creating it only while fewer than the
 * configured number of connections exist; each new client sets its session NLS formats and reads
 * the private temp table prefix. A property picks one of two staging modes: a DBMS_CLOUD COPY call
 * into a regular staging table, or an external table whose file URI is bound again for each merge
 * and row count. Both modes decode the same positional argument array through the Parameters
 * helper. Each builds a file URI and a format clause that is built once and then reused. After a
 * load it applies large LOB values read from local Avro files, and after an external-table failure
 * it recreates and validates the table so the load errors reach the log.
 */
package oracle.goldengate.eventhandler.adw;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.apply.jdbc.DataWareHouseJDBCClient;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides hooks of the generic warehouse client so that each staging and merge step either uses
 * a regular staging table or an external table, depending on the event handler properties. Most
 * state belongs to one target table, held in the inherited tableName. The credential flag and
 * uuidString are static and so are shared by every instance.
 */
public class AutonomousDataWareHouseJDBCClient extends DataWareHouseJDBCClient {
    private static final Logger logger = LoggerFactory.getLogger(AutonomousDataWareHouseJDBCClient.class);
    /**
     * Query on USER_LOAD_OPERATIONS filtered by file URI. It is prepared by the first COPY-type
     * retrieveLoadErrors call and then rebound on each later call.
     */
    private PreparedStatement preparedStatementSelectLoadErrors;
    /**
     * Query on USER_LOAD_OPERATIONS filtered by owner name and validation log table. It is
     * prepared by the first retrieveLoadErrors call whose last argument is not COPY.
     */
    private PreparedStatement preparedStatementSelectValidateErrors;
    /**
     * Kept from the constructor argument. It decides whether the position meta column gets a
     * UNIQUE constraint and which merge template getSqlMergeTargetUsingStaged picks.
     */
    private final boolean aggregateStagingTableRows;
    /**
     * Set by getInstance right after construction and read by almost every method here, so it must
     * be set before any NLS, staging, credential or merge call.
     */
    private AutonomousDataWareHouseEventHandlerProperties adwEventHandlerProperties;
    /**
     * URI template used when the location is oci. getFileURIParameter fills its NAMESPACE,
     * PREFIX_SEPARATOR, REGION, BUCKET, OBJECT_DIR and OBJECT_FILENAME placeholders with
     * replaceAll.
     */
    private String fileURIOCI = "https://objectstorage.${REGION}.oraclecloud.com/n/${NAMESPACE}/b/${BUCKET}/o/${OBJECT_DIR}${PREFIX_SEPARATOR}${OBJECT_FILENAME}";
    /**
     * URI template used for every location other than oci. It has no NAMESPACE or PREFIX_SEPARATOR
     * placeholder, so those values are ignored and the directory and file name are joined by a
     * fixed slash.
     */
    private String fileURIAWS = "https://s3-${REGION}.amazonaws.com/${BUCKET}/${OBJECT_DIR}/${OBJECT_FILENAME}";
    /**
     * Filled by queryPrivateTempTablePrefix with every dollar sign escaped for use as a replaceAll
     * replacement. It stays empty if the parameter query returns no row.
     */
    private String privateTempTablePrefix = "";
    /**
     * The json_object format clause, built by the first call that needs it from that call's format
     * argument. Every later COPY or external-table statement on this instance reuses the same
     * text.
     */
    private String format;
    /**
     * Static, so it is shared by all instances. The first createObjectStoreCredential call on any
     * instance sets it in a finally block, and every later call returns null at once.
     */
    private static boolean objectStoreCredentialInitialized = false;
    /**
     * Unpacks the untyped positional argument array that the staging and merge methods receive
     * into named fields. The fields stay null until invoke has run, so callers always chain new
     * Parameters(params).invoke(n).
     */
    private class Parameters {
        private Object[] params;
        private TableMetaData tableMetaData;
        private String location;
        private String bucket;
        private String objectStoreDir;
        private String objectName;
        private String region;
        private String format;
        private String objectStoreCredential;
        private String namespace;
        private String prefixSeparator;
        private String uuid;
        private String lobFileDir;

        public TableMetaData getTableMetaData() {
            return tableMetaData;
        }

        public String getLocation() {
            return location;
        }

        public String getBucket() {
            return bucket;
        }

        public String getObjectStoreDir() {
            return objectStoreDir;
        }

        public String getObjectName() {
            return objectName;
        }

        public String getRegion() {
            return region;
        }

        public String getNamespace() { return namespace;}

        public String getPrefixSeparator() { return prefixSeparator;}

        /**
         * Only keeps the array reference. Nothing is cast or checked until invoke reads it.
         */
        public Parameters(Object... params) {
            this.params = params;
        }

        public String getFormat() {
            return format;
        }

        public String getObjectStoreCredential() {
            return objectStoreCredential;
        }

        public String getUuid() {
            return uuid;
        }

        public String getLobFileDir() {
            return lobFileDir;
        }

        /**
         * Reads the positional argument array from startIndex in a fixed order. The namespace and
         * prefix separator slots are always present (empty for locations other than "oci"), so
         * with startIndex 0 every location uses indexes 0 to 11. Callers must build the array to
         * match this layout.
         */
        public Parameters invoke(int startIndex) {
            int i = startIndex;
            // Each slot is cast in order, so an array built with a different layout fails here
            // with ClassCastException or ArrayIndexOutOfBoundsException.
            tableMetaData = (TableMetaData) params[i++];
            // Lower-casing lets the later comparisons with "oci" ignore case. A null location
            // throws NullPointerException at this point.
            location = ((String) params[i++]).toLowerCase();
            bucket = (String) params[i++];
            objectStoreDir = (String) params[i++];
            objectName = (String) params[i++];
            region = (String) params[i++];
            format = (String) params[i++];
            objectStoreCredential = (String) params[i++];
            namespace = (String) params[i++];
            prefixSeparator = (String) params[i++];
            // The uuid and the LOB file directory together locate the local Avro files that
            // handleLargeLob reads after a load.
            uuid = (String) params[i++];
            lobFileDir = (String) params[i++];
            return this;
        }
    }

    /**
     * Oracle type names of large or special columns, handed to the base class through getLobTypes.
     */
    private static final Set<String> lobTypes = new HashSet<>();

    static {
        lobTypes.add("CLOB");
        lobTypes.add("NCLOB");
        lobTypes.add("BLOB");
        lobTypes.add("LONG RAW");
        lobTypes.add("XMLTYPE");
        lobTypes.add("LONG");
        lobTypes.add("BFILE");
    }

    /**
     * One random value per class load, used as the NVL fallback in the merge comparison
     * expression. A null column therefore compares as this string instead of as null. For example,
     * NVL(CAST(c AS VARCHAR2(4000)),'<uuid>') gives equal results when both sides are null and
     * different results when only one side is null.
     */
    private static final String uuidString = UUID.randomUUID().toString();

    /**
     * adwEventHandlerProperties is still null while this constructor runs, so only the prefix
     * query, which does not read it, may happen here. That query runs right after the base
     * constructor and relies on the connection the base class prepared.
     */
    public AutonomousDataWareHouseJDBCClient(String driverClass, String connectionURL, String userName, String password, boolean isGenerateSQL, String dateFormat, String timestampFormat, SQLTemplate sqlTemplate, String stagingTableCols, boolean aggregateStagingTableRows, Integer maxStatements, TableName tableName, boolean reportThroughput) {
        super(driverClass, connectionURL, userName, password, isGenerateSQL, dateFormat, timestampFormat, sqlTemplate, stagingTableCols, aggregateStagingTableRows, maxStatements, tableName, reportThroughput);
        this.aggregateStagingTableRows = aggregateStagingTableRows;
        queryPrivateTempTablePrefix();
    }

    /**
     * Returns the client already registered for the table if there is one. Otherwise it creates
     * and registers a new client while the active connection count is below the configured
     * maximum. Once the cap is reached, getInstanceFromPool returns an existing client, which is
     * then shared with other tables. For example, with a maximum of 2, the first two distinct
     * tables each get their own client and a third table reuses a pooled one.
     */
    public static AutonomousDataWareHouseJDBCClient getInstance(String driverClass, String connectionURL, String userName, String password, boolean isGenerateSQL, String dateFormat, String timestampFormat, SQLTemplate sqlTemplate, String stagingTableCols, boolean aggregateStagingTableRows, Integer maxStatements, TableName tableName, AutonomousDataWareHouseEventHandlerProperties adwEventHandlerProperties, boolean reportThroughput) {
        AutonomousDataWareHouseJDBCClient dataWareHouseJDBCClient = (AutonomousDataWareHouseJDBCClient)tableNameJDBCClientMap.get(tableName);
        if (dataWareHouseJDBCClient != null) {
            return dataWareHouseJDBCClient;
        }
        // The count check and the increment happen under one lock on the shared counter, so two
        // threads creating clients at once cannot both pass the check at a count of maximum minus
        // one.
        synchronized (activeConnections) {
            if (activeConnections.get() < adwEventHandlerProperties.getMaxConnections()) {
                dataWareHouseJDBCClient = new AutonomousDataWareHouseJDBCClient(driverClass, connectionURL, userName, password, isGenerateSQL, dateFormat, timestampFormat, sqlTemplate, stagingTableCols, aggregateStagingTableRows, maxStatements, tableName, reportThroughput);
                activeConnections.incrementAndGet();
                // The properties must be attached before setNLSParameters, which reads the date
                // and timestamp formats from them.
                dataWareHouseJDBCClient.setAdwEventHandlerProperties(adwEventHandlerProperties);
                dataWareHouseJDBCClient.setNLSParameters();
                tableNameJDBCClientMap.put(tableName, dataWareHouseJDBCClient);
                return dataWareHouseJDBCClient;
            }
        }
        // Reached only when the cap stopped creation. The returned client keeps its own tableName,
        // so callers get a connection shared with another table.
        dataWareHouseJDBCClient = (AutonomousDataWareHouseJDBCClient)getInstanceFromPool(tableName);
        logger.info("Re-using JDBC connection for table[{}].", tableName);
        return dataWareHouseJDBCClient;
    }

    /**
     * Lookup only. It returns null for a table that the full getInstance has never registered.
     */
    public static AutonomousDataWareHouseJDBCClient getInstance(TableName tableName) {
        return (AutonomousDataWareHouseJDBCClient)tableNameJDBCClientMap.get(tableName);
    }

    /**
     * Opens the connection through OracleDataSource, passing user and password as connection
     * properties; driverClass is not read in this method. The metadata lookups only feed debug
     * logs. A SQLException becomes a ConfigException whose message names the URL and user but not
     * the password.
     */
    public void connect(String driverClass, String connectionURL, String user, String password) {
        Properties info = new Properties();
        info.put("user", user);
        info.put("password", password);
        try {
            OracleDataSource ods = new OracleDataSource();
            ods.setURL(connectionURL);
            ods.setConnectionProperties(info);
            connection = ods.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            logger.debug("Driver Name: " + dbmd.getDriverName());
            logger.debug("Driver Version: " + dbmd.getDriverVersion());
            logger.debug("Database Username is: " + ((OracleConnection)connection).getUserName());

        } catch (SQLException exception) {
            String errorMessage = "Cannot initialize JDBC connection to target, connectionURL: " + connectionURL + " userName: " + user;
            logger.error(errorMessage);
            logger.error(exception.toString());
            throw new oracle.goldengate.util.ConfigException(errorMessage, exception);
        }
    }

    /**
     * Reads the database's private temp table prefix from v$parameter. The regex "\\$" matches a
     * literal dollar sign and the replacement writes a backslash before it, so a value such as A$B
     * is stored as A\$B and stays literal when later passed as a replaceAll replacement. A query
     * failure is turned into a ConfigException.
     */
    public void queryPrivateTempTablePrefix() {
        try {
            ResultSet rs = this.execute("select value from v$parameter where name='private_temp_table_prefix'").getResultSet();
            if (rs.next()) {
                privateTempTablePrefix = rs.getString(1);
                privateTempTablePrefix = privateTempTablePrefix.replaceAll("\\$", "\\\\\\$");
            }
            rs.close();
        } catch (SQLException exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("Cannot query private temp table prefix from the database.").append(System.lineSeparator());
            sb.append("SQL [").append("select value from v$parameter where name='private_temp_table_prefix'").append("]").append(System.lineSeparator());
            String errorMessage = sb.toString();
            logger.error(errorMessage);
            logger.error(exception.toString());
            throw new oracle.goldengate.util.ConfigException(errorMessage, exception);
        }
    }

    /**
     * Issues ALTER SESSION only for formats that are non-null and not AUTO in any letter case, so
     * AUTO leaves the database's session default in place. The format text is placed in the SQL as
     * given.
     */
    private void setNLSParameters() {
        String dateFormat = adwEventHandlerProperties.getDateFormat();
        if(dateFormat!=null && !dateFormat.equalsIgnoreCase("AUTO"))
            execute(String.format("alter session set nls_date_format='%s'", dateFormat));
        String timestampFormat = adwEventHandlerProperties.getTimestampFormat();
        if(timestampFormat!=null && !timestampFormat.equalsIgnoreCase("AUTO"))
            execute(String.format("alter session set nls_timestamp_format='%s'", timestampFormat));
        String timestamptzFormat = adwEventHandlerProperties.getTimestamptzFormat();
        if(timestamptzFormat!=null && !timestamptzFormat.equalsIgnoreCase("AUTO"))
            execute(String.format("alter session set NLS_TIMESTAMP_TZ_FORMAT='%s'", timestamptzFormat));
    }

    /**
     * In external-table mode it returns null and produces no SQL. When stats gathering is on, it
     * first points the external table at the current file and gathers its statistics. Otherwise it
     * returns COPY SQL text with every value written in as a literal, for output rather than
     * execution. The oci template is the only one with NAMESPACE and PREFIX_SEPARATOR
     * placeholders, so those two are replaced only on that branch.
     */
    public String getSQLStaging(String target, String stage, String template, Object... params) {
        boolean useExternalTable = adwEventHandlerProperties.isUseExternalTableForStaging();
        if (useExternalTable) {
            if(adwEventHandlerProperties.gatherStagingTableStats()) {
                Parameters parameters = new Parameters(params).invoke(0);
                String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                        parameters.getNamespace(), parameters.getPrefixSeparator());
                alterExternalTableFileUri(stage, fileURI);
                gatherTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), stage);
            }
            return null;
        }
        Parameters parameters = new Parameters(params).invoke(0);
        String columnList = getColumnList(target, stage, parameters.getTableMetaData());
        if( parameters.getLocation().equals("oci")) {
            template = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlOCICOPY(useExternalTable, columnList);
            template = template.replaceAll("\\$\\{NAMESPACE}", parameters.getNamespace());
            template = template.replaceAll("\\$\\{PREFIX_SEPARATOR}", parameters.getPrefixSeparator());
        } else {
            template = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlS3COPY(useExternalTable, columnList);
        }
        if(columnList!=null) {
            template = template.replaceAll("\\$\\{COLUMN_LIST}", columnList);
        }
        // Builds the shared format clause from this call's format argument only on the first use,
        // so it must run before the FORMAT placeholder below is replaced.
        if(format == null) {
            getFormatParameter(parameters.getFormat());
        }
        template = template.replaceAll("\\$\\{STAGE}", stage);
        template = template.replaceAll("\\$\\{OBJ_STORE_CRED}", parameters.getObjectStoreCredential());
        template = template.replaceAll("\\$\\{REGION}", parameters.getRegion());
        template = template.replaceAll("\\$\\{BUCKET}", parameters.getBucket());
        template = template.replaceAll("\\$\\{OBJECT_DIR}", parameters.getObjectStoreDir());
        template = template.replaceAll("\\$\\{OBJECT_FILENAME}", parameters.getObjectName());
        template = template.replaceAll("\\$\\{FORMAT}", format);
        return template;
    }

    /**
     * Builds a parenthesised column definition list. It starts with the meta columns as
     * VARCHAR2(30), then adds one "name type" entry for each row of the table definition query
     * whose column_name is among the metadata column names. Columns therefore appear in the
     * query's row order. Only with the "\n" separator, meta columns op,position and a single
     * column ID NUMBER produce "(\n"op" VARCHAR2(30),\n"position" VARCHAR2(30),\n"ID" NUMBER\n)".
     * A null statement or a SQLException returns null.
     */
    public String getStagingTableColumnDefinitions(TableMetaData tableMetaData, String target, String stage, String[] additionalStagingCols) {
        StringBuilder sb = new StringBuilder().append("(").append(System.lineSeparator());
        getMetaColumnDefinitions(additionalStagingCols, sb);
        String sql;
        if(adwEventHandlerProperties.isMapDateAndTimestampAsString()) {
            sql = AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_ORA_TABLE_DEF_V2;
        } else {
            sql = AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_ORA_TABLE_DEF;
        }
        // Only the short table name fills the TABLENAME placeholder, so the schema is not used to
        // pick the table.
        sql = sql.replaceAll("\\$\\{TABLENAME}", tableMetaData.getTableName().getShortName());
        Statement statement = this.execute(sql);
        if (statement == null) {
            logger.error("Exception retrieving column definitions for the table[{}]. Statement is null", tableMetaData.getTableName());
            return null;
        }
        // Names from the replication metadata. Database columns missing from this set are skipped,
        // so the staging table only has columns that the captured data can fill.
        Set<String> columns = new HashSet<>();
        tableMetaData.getColumnMetaData().forEach((columnMetaData) -> {
            columns.add(columnMetaData.getColumnName());
        });
        try {
            ResultSet rs = statement.getResultSet();
            while(rs.next()) {
                String column = rs.getString("column_name");
                String type = rs.getString("data_type");
                if (!columns.contains(column)) {
                    continue;
                }
                sb.append(identifierQuoteString + column + identifierQuoteString).append(" ").append(type).append(",").append(System.lineSeparator());
                // With compressed updates and no field mask, each column gets a NUMBER(1)
                // companion named column_isMissing, which marks whether the column was absent from
                // the compressed record.
                if(AutonomousDataWareHouseConfigurationValidator.compressedUpdate && !AutonomousDataWareHouseConfigurationValidator.missingFieldMask)
                    sb.append(String.format("%s NUMBER(1),%s", identifierQuoteString + column + "_isMissing" + identifierQuoteString, System.lineSeparator()));
            }
            // With a field mask, a single VARCHAR2 column replaces the per-column flags. Its
            // length equals the number of metadata columns, so 12 columns give VARCHAR2(12), one
            // character per column.
            if(AutonomousDataWareHouseConfigurationValidator.compressedUpdate && AutonomousDataWareHouseConfigurationValidator.missingFieldMask)
                sb.append(String.format("%s VARCHAR2(%d),%s", identifierQuoteString + "field_mask" + identifierQuoteString, columns.size(), System.lineSeparator()));
            rs.close();
            statement.close();
        } catch (SQLException e) {
            logger.error("Exception retrieving column definitions for the staging table SQL[{}]", sql,  e);
            return null;
        }
        String outStr = sb.toString();
        // Cuts off the comma and line break left after the last entry before the closing
        // parenthesis is added.
        outStr = outStr.substring(0, outStr.length() -2);
        return outStr + System.lineSeparator() + ")";
    }

    /**
     * Writes every extra staging column as a VARCHAR2(30) entry followed by a comma and line
     * break, including the last one, because table columns or the final trim in
     * getStagingTableColumnDefinitions always follow. The position column gets UNIQUE only when
     * rows are aggregated and the unique-index property is on.
     */
    private void getMetaColumnDefinitions(String[] additionalStagingCols, StringBuilder sb) {
        for (int i = 0; i < additionalStagingCols.length; i++) {
            sb.append(identifierQuoteString + additionalStagingCols[i] + identifierQuoteString).append(" ").append("VARCHAR2(30)");
            if (aggregateStagingTableRows && adwEventHandlerProperties.isCreateUniqueIndexOnPosition() &&
                    additionalStagingCols[i].equals("position")) {
                sb.append(" UNIQUE");
            }
            sb.append(",").append(System.lineSeparator());
        }
    }

    /**
     * Writes its result into the format field rather than returning it. Avro and Parquet need only
     * the type and schema 'first', for example "format => json_object('type' value 'avro',
     * 'schema' value 'first')". For other formats each non-null property adds one option, and an
     * 'escape' value 'true' option always follows a delimiter. A delimiter of "|" with skipHeaders
     * 1 gives "format => json_object('delimiter' value '|', 'escape' value 'true', 'skipheaders'
     * value '1')".
     */
    private void getFormatParameter(String format) {
        StringBuilder sb = new StringBuilder();
        sb.append("format => json_object(");
        if (isAvro(format) || format.equalsIgnoreCase("parquet")) {
            sb.append("'type' value '").append(format.toLowerCase()).append("'");
            sb.append(", ");
            sb.append("'schema' value 'first'");
            sb.append(")");
            this.format = sb.toString();
            return;
        }

        if(adwEventHandlerProperties.getDelimiter()!=null) {
            sb.append("'delimiter' value '").append(adwEventHandlerProperties.getDelimiter()).append("'");
            sb.append(", 'escape' value 'true'");
        }
        if(adwEventHandlerProperties.getTrimSpaces()!=null) {
            sb.append(", ");
            sb.append("'trimspaces' value '").append(adwEventHandlerProperties.getTrimSpaces()).append("'");
        }
        if(adwEventHandlerProperties.getCharacterSet()!=null) {
            sb.append(", ");
            sb.append("'characterset' value '").append(adwEventHandlerProperties.getCharacterSet()).append("'");
        }
        if(adwEventHandlerProperties.getSkipHeaders()!=null) {
            sb.append(", ");
            sb.append("'skipheaders' value '").append(adwEventHandlerProperties.getSkipHeaders().toString()).append("'");
        }
        if(adwEventHandlerProperties.getEscape()!=null) {
            sb.append(", ");
            sb.append("'escape' value '").append(adwEventHandlerProperties.getEscape().toString()).append("'");
        }
        if(adwEventHandlerProperties.getIgnoreBlankLines()!=null) {
            sb.append(", ");
            sb.append("'ignoreblanklines' value '").append(adwEventHandlerProperties.getIgnoreBlankLines().toString()).append("'");
        }
        if(adwEventHandlerProperties.getQuote()!=null) {
            sb.append(", ");
            sb.append("'quote' value '").append(adwEventHandlerProperties.getQuote()).append("'");
        }
        if(adwEventHandlerProperties.getIgnoreMissingColumns()!=null) {
            sb.append(", ");
            sb.append("'ignoremissingcolumns' value '").append(adwEventHandlerProperties.getIgnoreMissingColumns().toString()).append("'");
        }
        if(adwEventHandlerProperties.getTruncateCol()!=null) {
            sb.append(", ");
            sb.append("'truncatecol' value '").append(adwEventHandlerProperties.getTruncateCol().toString()).append("'");
        }
        if(adwEventHandlerProperties.getRemoveQuotes()!=null) {
            sb.append(", ");
            sb.append("'removequotes' value '").append(adwEventHandlerProperties.getRemoveQuotes().toString()).append("'");
        }
        if(adwEventHandlerProperties.getBlankAsNull()!=null) {
            sb.append(", ");
            sb.append("'blankasnull' value '").append(adwEventHandlerProperties.getBlankAsNull().toString()).append("'");
        }
        if(adwEventHandlerProperties.getDateFormat()!=null) {
            sb.append(", ");
            sb.append("'dateformat' value '").append(adwEventHandlerProperties.getDateFormat()).append("'");
        }
        if(adwEventHandlerProperties.getTimestampFormat()!=null) {
            sb.append(", ");
            sb.append("'timestampformat' value '").append(adwEventHandlerProperties.getTimestampFormat()).append("'");
        }
        if(adwEventHandlerProperties.getTimestamptzFormat()!=null) {
            sb.append(", ");
            sb.append("'timestamptzformat' value '").append(adwEventHandlerProperties.getTimestamptzFormat()).append("'");
        }
        if(adwEventHandlerProperties.getTimestampltzFormat()!=null) {
            sb.append(", ");
            sb.append("'timestampltzformat' value '").append(adwEventHandlerProperties.getTimestampltzFormat()).append("'");
        }
        if(adwEventHandlerProperties.getConversionErrors()!=null) {
            sb.append(", ");
            sb.append("'conversionerrors' value '").append(adwEventHandlerProperties.getConversionErrors()).append("'");
        }
        if(adwEventHandlerProperties.getRejectLimit()!=null) {
            sb.append(", ");
            sb.append("'rejectlimit' value '").append(adwEventHandlerProperties.getRejectLimit().toString()).append("'");
        }
        if(adwEventHandlerProperties.getCompression()!=null) {
            sb.append(", ");
            sb.append("'compression' value '").append(adwEventHandlerProperties.getCompression()).append("'");
        }
        sb.append(")");
        this.format = sb.toString();
    }

    /**
     * The comparison ignores case, so AVRO and avro both count. A null format throws
     * NullPointerException.
     */
    private boolean isAvro(String format) {
        return format.equalsIgnoreCase("avro");
    }

    /**
     * Chooses the oci template only for the location oci, in any letter case, and the other
     * template for every other value. It then fills the placeholders in a fixed order. With
     * OBJECT_DIR dir, PREFIX_SEPARATOR "/" and OBJECT_FILENAME f.avro, the object part of the oci
     * URI becomes dir/f.avro. Each value is used as a replaceAll replacement, so a dollar sign or
     * backslash in it is treated as replacement syntax.
     */
    private String getFileURIParameter(String location, String region, String bucket, String objectStoreDir, String objectName, String namespace, String prefixSeparator) {
        String fileURI;
        if( location.toLowerCase().equals("oci")) {
            fileURI = fileURIOCI;
            fileURI = fileURI.replaceAll("\\$\\{NAMESPACE}", namespace);
            fileURI = fileURI.replaceAll("\\$\\{PREFIX_SEPARATOR}", prefixSeparator);
        } else {
            fileURI = fileURIAWS;
        }
        fileURI = fileURI.replaceAll("\\$\\{REGION}", region);
        fileURI = fileURI.replaceAll("\\$\\{BUCKET}", bucket);
        fileURI = fileURI.replaceAll("\\$\\{OBJECT_DIR}", objectStoreDir);
        fileURI = fileURI.replaceAll("\\$\\{OBJECT_FILENAME}", objectName);
        return fileURI;
    }

    /**
     * In external-table mode it does no copy and returns true, and it optionally repoints the
     * table and gathers statistics. Otherwise it runs the DBMS_CLOUD COPY call and then applies
     * large LOB values to the staging table. It returns false, without throwing, when the COPY
     * fails or the LOB step throws.
     */
    public boolean copyDataIntoStagingTable(String target, String stage, Object [] params) {
        boolean useExternalTable = adwEventHandlerProperties.isUseExternalTableForStaging();
        if (useExternalTable) {
            if(adwEventHandlerProperties.gatherStagingTableStats()) {
                Parameters parameters = new Parameters(params).invoke(0);
                String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                        parameters.getNamespace(), parameters.getPrefixSeparator());
                alterExternalTableFileUri(stage, fileURI);
                gatherTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), stage);
            }
            return true;
        }
        Parameters parameters = new Parameters(params).invoke(0);
        // getColumnList returns null outside external-table mode, which is the only mode that
        // reaches this line.
        String columnList = getColumnList(target, stage, parameters.getTableMetaData());
        String sql = getStagingTableSQLTemplate(params);

        if(format == null) {
            getFormatParameter(parameters.getFormat());
        }
        String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                parameters.getNamespace(), parameters.getPrefixSeparator());
        CachedStatements cachedStatements = preparedStatementMap.getOrDefault(tableName,
                new CachedStatements(this));
        try {
            // The call is prepared only once per CachedStatements, with the format written into
            // its text. The table, credential, URI and column list are named binds set again on
            // every call, so only they can change between files.
            if (cachedStatements.stmtCopyDataIntoStage == null) {
                sql = sql.replaceAll("\\$\\{STAGE}", ":table_name");
                sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", ":credential_name");
                sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
                if(columnList!=null) {
                    sql = sql.replaceAll("\\$\\{COLUMN_LIST}", ":column_list");
                }
                sql = sql.replaceAll("\\$\\{FORMAT}", format);
                cachedStatements.stmtCopyDataIntoStage = connection.prepareCall(sql);
            }
            ((CallableStatement)cachedStatements.stmtCopyDataIntoStage).setString("table_name", stage);
            ((CallableStatement)cachedStatements.stmtCopyDataIntoStage).setString("credential_name", parameters.getObjectStoreCredential());
            ((CallableStatement)cachedStatements.stmtCopyDataIntoStage).setString("file_uri_list", fileURI);
            if(columnList!=null) {
                ((CallableStatement) cachedStatements.stmtCopyDataIntoStage).setString("column_list", columnList);
            }
            cachedStatements.stmtCopyDataIntoStage.execute();
            // At debug level the USER_LOAD_OPERATIONS row of a successful COPY is logged as well.
            // Errors from that lookup are logged at debug level and do not fail the copy.
            if(logger.isDebugEnabled()) {
                try {
                    retrieveLoadErrors(params, "COPY");
                } catch (Exception e) {
                    logger.debug("Exception while reading USER_LOAD_OPERATIONS.", e);
                }
            }
        } catch (SQLException e) {
            // On failure the arguments, binds and SQL are logged and the load error tables are
            // dumped, then false is returned instead of the exception being thrown.
            logger.error("Cannot COPY file into the staging table. Params bucket[{}]", Arrays.toString(params));
            logger.error("Table name [{}] Credential name [{}] File URI[{}] format[{}]", stage, parameters.getObjectStoreCredential(), fileURI, format);
            logger.error("SQL[{}] Exception:", sql, e);
            try {
                retrieveLoadErrors(params, "COPY");
            } catch (Exception e2) {
                logger.debug("Exception while reading USER_LOAD_OPERATIONS.", e2);
            }
            return false;
        }
        // Large LOB values are applied only after the COPY succeeded. Any RuntimeException from
        // that step becomes a false result.
        try {
            handleLargeLob(stage, parameters);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads the local directory lobFileDir/uuid/tableName, which holds one subdirectory per column
     * and one Avro file per row inside it. For each file it runs UPDATE target SET column=? WHERE
     * key=? on the table passed in, which is the staging table after COPY and the target table
     * after a merge. Afterwards it deletes the whole uuid directory, not only this table's
     * subdirectory. If the table directory does not exist, it does nothing and deletes nothing.
     * Any failure is rethrown as RuntimeException, and updates already executed stay in place.
     */
    private void handleLargeLob(String target, Parameters parameters) throws RuntimeException {
        String uuid = parameters.getUuid();
        String dataFileDir = parameters.getLobFileDir();
        String fileUuidDir = dataFileDir + File.separator + uuid;
        String lobDir = fileUuidDir + File.separator + tableName.toString();
        Path pathLobDir = Paths.get(lobDir);
        if (Files.exists(pathLobDir)) {
            try (Stream<Path> columnDirs = Files.list(pathLobDir)) {
                columnDirs.forEach((pathColumn) -> {
                    // The subdirectory name is used both as the column to update and as the field
                    // to read from the Avro record, so the two must match.
                    String columnName = pathColumn.getFileName().toString();
                    try (Stream<Path> keyFiles = Files.list(pathColumn)) {
                        keyFiles.forEach((pathPrimaryKey) -> {
                            Path lobFile = pathPrimaryKey.toAbsolutePath();
                            DatumReader<GenericRecord> datumReader = new GenericDatumReader<>();
                            try (DataFileReader<GenericRecord> dataFileReader = new DataFileReader<>(lobFile.toFile(), datumReader)) {
                                GenericRecord lobRecord = null;
                                // Only the first record of each file is read. It carries the LOB
                                // value and the key column values of one row.
                                if( dataFileReader.hasNext()) {
                                    lobRecord = dataFileReader.next(lobRecord);
                                    String sqlUpdateColumns = sqlTemplate.getSqlUpdateColumns();
                                    List<String> keys = parameters.getTableMetaData().getKeyColumns().stream().map(ColumnMetaData::getOriginalColumnName).collect(Collectors.toList());
                                    // One "?" placeholder for each key column, built from the same
                                    // key list as the bind loop below, so the placeholder and bind
                                    // orders match.
                                    List<String> keyColValues = Collections.nCopies(keys.size(), "?");
                                    List<String> cols = new ArrayList<>();
                                    cols.add(columnName);
                                    List<String> colValues = new ArrayList<>();
                                    colValues.add("?");
                                    sqlUpdateColumns = getSQLUpdateTargetColumns(target, keys, keyColValues, cols, colValues, sqlUpdateColumns);
                                    PreparedStatement preparedStatement = connection.prepareStatement(sqlUpdateColumns);
                                    int bindIndex = 1;
                                    Object columnValue = lobRecord.get(columnName);
                                    // Avro bytes arrive as ByteBuffer and are bound as bytes from
                                    // the buffer's backing array. Every other value is bound as
                                    // its string form.
                                    if( columnValue instanceof ByteBuffer) {
                                        preparedStatement.setBytes(bindIndex++, ((ByteBuffer) columnValue).array());
                                    } else {
                                        preparedStatement.setString(bindIndex++, columnValue.toString());
                                    }
                                    for (String key : keys) {
                                        Object keyValue = lobRecord.get(key);
                                        if( keyValue instanceof ByteBuffer) {
                                            preparedStatement.setBytes(bindIndex++, ((ByteBuffer) keyValue).array());
                                        } else {
                                            preparedStatement.setString(bindIndex++, keyValue.toString());
                                        }
                                    }
                                    preparedStatement.executeUpdate();
                                    preparedStatement.close();
                                    logger.debug("Lob record[{}] for column[{}] in table[{}] updated.", lobRecord, columnName, tableName);
                                }
                            } catch (Exception e2) {
                                logger.error("Exception during deserialization of lob record for column[{}] in table[{}].", columnName, tableName, e2);
                                throw new RuntimeException(e2);
                            }
                        });
                    } catch (IOException e1) {
                        logger.error("Exception during deserialization of lob record for column[{}] in table[{}].", columnName, tableName, e1);
                        throw new RuntimeException(e1);
                    }
                });
            } catch (IOException e) {
                logger.error("Exception during deserialization of lob record in table[{}].", tableName, e);
                throw new RuntimeException(e);
            }
            try {
                // Runs only after every column and file was processed without an exception, so a
                // failed pass leaves the files in place.
                FileUtils.forceDelete(new File(fileUuidDir));
            } catch (IOException e) {
                logger.error("Cannot delete directory[{}] containing large lobs.", fileUuidDir, e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns null outside external-table mode. Otherwise it returns the column list cached for
     * this table in colMap, building it on first use from the staging column definitions. The
     * builder first strips the first two and last two characters, which with a "\n" separator are
     * the "(\n" prefix and "\n)" suffix, and then stores the result. It expects colMap to already
     * hold an entry for the table.
     */
    private String getColumnList(String target, String stage, TableMetaData tableMetaData) {
        String columnList = null;
        if( adwEventHandlerProperties.isUseExternalTableForStaging() ) {
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            columnList = triple.getRight();
            if( columnList == null) {
                String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, stagingTableCols.split(","));
                coldef = coldef.substring(2);
                coldef = coldef.substring(0, coldef.length() - 2);
                colMap.put(tableName, Triple.of(triple.getLeft(), triple.getMiddle(), coldef));
                columnList = coldef;
            }
        }
        return columnList;
    }

    /**
     * The last argument picks the lookup. COPY uses params[0] as the original argument array and
     * searches by the file URI built from it. Any other last value, such as the log table name at
     * the end of validateExternalTable's four-element call, searches by the owner and log table
     * taken from the last two elements. It logs known columns of each matching row and then dumps
     * every row of the named log and bad file tables.
     */
    public void retrieveLoadErrors(Object... params) throws Exception {
        String logFileTable = null;
        String badFileTable = null;
        String type = (String)params[params.length-1];
        Parameters parameters = null;
        if(type.equals("COPY")) {
            // Each of the two lookup statements is prepared once and kept for the instance.
            if(preparedStatementSelectLoadErrors == null) {
                try {
                    preparedStatementSelectLoadErrors = connection.prepareStatement(AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_USER_LOAD_OPERATIONS);
                } catch (SQLException e) {
                    logger.error("Exception when preparing SQL statement.", e);
                    throw new GGException("Exception when preparing SQL statement.[" + AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_USER_LOAD_OPERATIONS + "]. Exception message [" + e.getMessage() + "]");
                }
            }
            parameters = new Parameters((Object[])params[0]).invoke(0);
            String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                    parameters.getNamespace(), parameters.getPrefixSeparator());
            preparedStatementSelectLoadErrors.setString(1, fileURI);
        } else {
            if(preparedStatementSelectValidateErrors == null) {
                try {
                    preparedStatementSelectValidateErrors = connection.prepareStatement(AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_USER_LOAD_OPERATIONS_VALIDATE);
                } catch (SQLException e) {
                    throw new GGException("Exception when preparing SQL statement.[" + AutonomousDataWareHouseSQLTemplate.getInstance().SELECT_USER_LOAD_OPERATIONS_VALIDATE + "]. Exception message [" + e.getMessage() + "]");
                }
            }
            // The log table is taken from the arguments here, so it is dumped even when the lookup
            // below finds no row.
            logFileTable = (String) params[params.length - 1];
            String ownerName = (String) params[params.length - 2];
            preparedStatementSelectValidateErrors.setString(1, ownerName);
            preparedStatementSelectValidateErrors.setString(2, logFileTable);
        }
        PreparedStatement preparedStatementSelect = type.equals("COPY") ? preparedStatementSelectLoadErrors : preparedStatementSelectValidateErrors;
        ResultSet rs = preparedStatementSelect.executeQuery();
        logger.info("Load job details from USER_LOAD_OPERATIONS ************ START *****************");
        while (rs.next()) {
            for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
                String name = rs.getMetaData().getColumnName(j);
                Object value = null;
                // Only the listed columns are logged, each read with a type-specific getter. Any
                // other column takes the default branch and is skipped without a log line.
                switch(name) {
                    case "ID":
                        value = rs.getInt(j);
                        break;
                    case "SID":
                        value = rs.getInt(j);
                        break;
                    case "SERIAL#":
                        value = rs.getInt(j);
                        break;
                    case "ROWS_LOADED":
                        value = rs.getInt(j);
                        break;
                    case "START_TIME":
                        value = rs.getTimestamp(j);
                        break;
                    case "UPDATE_TIME":
                        value = rs.getTimestamp(j);
                        break;
                    case "STATUS":
                        value = rs.getString(j);
                        break;
                    case "TABLE_NAME":
                        value = rs.getString(j);
                        break;
                    case "OWNER_NAME":
                        value = rs.getString(j);
                        break;
                    case "FILE_URI_LIST":
                        value = rs.getString(j);
                        break;
                    case "LOGFILE_TABLE":
                        value = rs.getString(j);
                        // When several rows match, the last row's log and bad file table names are
                        // the ones dumped.
                        logFileTable = (String)value;
                        break;
                    case "BADFILE_TABLE":
                        value = rs.getString(j);
                        badFileTable = (String)value;
                        break;
                    default:
                        continue;
                }
                logger.info(String.format("%s = [%s]", name, value != null ? value.toString() : "null"));
            }
        }
        rs.close();
        // Clears the binds so that the next call can rebind the kept statement from scratch.
        preparedStatementSelect.clearParameters();
        logger.info("Load job details from USER_LOAD_OPERATIONS ************ END *******************");
        if(logFileTable!=null) {
            logger.info("Log file table dump START*******************");
            // The table name comes from the database row or from the parsed error message and is
            // written into the SQL text as given.
            rs = this.execute("SELECT * FROM " + logFileTable).getResultSet();
            while(rs.next()) {
                for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
                    String name = rs.getMetaData().getColumnName(j);
                    Object value = rs.getString(j);
                    logger.info(String.format("%s = [%s]", name, value != null ? value.toString() : "null"));
                }
            }
            logger.info("Log file table dump END*******************");
            rs.getStatement().close();
        }

        if(badFileTable!=null) {
            logger.info("Bad file table dump START*******************");
            rs = this.execute("SELECT * FROM " + badFileTable).getResultSet();
            while(rs.next()) {
                for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
                    String name = rs.getMetaData().getColumnName(j);
                    Object value = rs.getString(j);
                    logger.info(String.format("%s = [%s]", name, value != null ? value.toString() : "null"));
                }
            }
            logger.info("Bad file table dump END*******************");
            rs.getStatement().close();
        }
    }

    /**
     * Counts enabled credentials with the given name and returns true only when the count is
     * exactly 1. The name is formatted into the SQL text. A SQLException becomes a
     * ConfigException.
     */
    private boolean checkObjectStoreCredential(String objectStoreCredential) {
        logger.info("Checking if object store credential[{}] already exists...", objectStoreCredential);
        ResultSet rs = null;
        String sql = "SELECT COUNT(*) FROM USER_CREDENTIALS WHERE ENABLED='TRUE' and CREDENTIAL_NAME='%s'";
        sql = String.format(sql, objectStoreCredential);
        try {
            rs = this.execute(sql).getResultSet();
            if(rs.next() && rs.getInt(1) == 1) {
                logger.info("Found object store credential[{}].", objectStoreCredential);
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error while checking object store credential. SQL[{}]", sql);
            throw new ConfigException(e);
        }
        logger.info("Object store credential[{}] not found.", objectStoreCredential);
        return false;
    }

    /**
     * Returns null when the static flag is already set, when the credential already exists, or
     * when the credential was created by executing the call. It returns a list holding one SQL
     * string when SQL is being generated. Without a name it needs the obj.store.user and
     * obj.store.password system properties, uses a fixed default name and writes that name back
     * into the properties. The finally block sets the flag even when an exception is thrown, so a
     * failed attempt is not repeated by later calls.
     */
    public synchronized List<String> createObjectStoreCredential(String objectStoreCredential) {
        if( objectStoreCredentialInitialized ) {
            return null;
        }
        try {
            if( objectStoreCredential == null ) {
                if( System.getProperty("obj.store.user") == null || System.getProperty("obj.store.password") == null ) {
                    String str = "Please set the ADW event handler property 'objectStoreCredential'.";
                    logger.error(str);
                    throw new ConfigException(str);
                }
                objectStoreCredential = "OGG_BD_CRED";
                adwEventHandlerProperties.setObjectStoreCredential(objectStoreCredential);
            }
            if( checkObjectStoreCredential(objectStoreCredential) ) {
                return null;
            }
            List<String> credentialSQLs = null;
            AutonomousDataWareHouseSQLTemplate template = AutonomousDataWareHouseSQLTemplate.getInstance();
            String sql = template.getSqlObjectStoreCredential();
            // When executing, the name, user and password go in as named binds, so their values
            // never become part of the SQL text.
            if(!adwEventHandlerProperties.isGenerateSQL()) {
                sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", ":credential_name");
                sql = sql.replaceAll("\\$\\{OBJ_STORE_USER}", ":username");
                sql = sql.replaceAll("\\$\\{OBJ_STORE_PASSWORD}", ":password");
                try {
                    CallableStatement statement = connection.prepareCall(sql);
                    statement.setString("credential_name", objectStoreCredential);
                    statement.setString("username", System.getProperty("obj.store.user"));
                    statement.setString("password", System.getProperty("obj.store.password"));
                    statement.execute();
                    logger.info("Object store credential[{}] created.", objectStoreCredential);
                } catch (SQLException e) {
                    logger.error("Error during procedure call[{}]", sql, e);
                    throw new GGException("Error during procedure call " + e.getMessage());
                }
            } else {
                sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", "credential_name => '" + objectStoreCredential + "'");
                sql = sql.replaceAll("\\$\\{OBJ_STORE_USER}", "username => '" + System.getProperty("obj.store.user") + "'");
                // Only the password replacement goes through Matcher.quoteReplacement, so a dollar
                // sign or backslash in it is copied literally into the generated SQL.
                sql = sql.replaceAll("\\$\\{OBJ_STORE_PASSWORD}", Matcher.quoteReplacement("password => '" + System.getProperty("obj.store.password") + "'"));
                credentialSQLs = new LinkedList<>();
                credentialSQLs.add(sql);
            }
            return credentialSQLs;
        } finally {
            objectStoreCredentialInitialized = true;
        }
    }

    /**
     * In external-table mode it creates the external staging table with DBMS_CLOUD instead of the
     * base table DDL. The column list is taken from colMap if cached; otherwise it is cut out of
     * coldef by dropping two leading and two trailing characters, and then cached. The file URI is
     * first bound to a placeholder, because each merge supplies the real one. An Avro table built
     * without a column list instead gets the current file's real URI, because its columns come
     * from that file. On failure it logs, dumps load errors and returns false.
     */
    @Override
    public boolean createStagingTableLikeTarget(String target, String stage, boolean isTempTable,
                                                   boolean ifNotExistsClause, String coldef, Object... params) {
        if ( adwEventHandlerProperties.isUseExternalTableForStaging() ) {
            Parameters parameters = new Parameters(params).invoke(0);
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            String columnList = triple.getRight();
            if( columnList == null ) {
                coldef = coldef.substring(2);
                coldef = coldef.substring(0, coldef.length() -2);
                colMap.put(tableName, Triple.of(triple.getLeft(), triple.getMiddle(), coldef));
                columnList = coldef;
            }
            boolean useColumnList = true;
            if( isAvro(parameters.getFormat()) && !adwEventHandlerProperties.isUseColumnListForAvroExternalTable() ) {
                useColumnList = false;
            }
            String sql = getStagingTableSQLTemplate(params);

            if(format == null) {
                getFormatParameter(parameters.getFormat());
            }
            try {
                sql = sql.replaceAll("\\$\\{STAGE}", ":table_name");
                sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", ":credential_name");
                sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
                sql = sql.replaceAll("\\$\\{COLUMN_LIST}", ":column_list");
                sql = sql.replaceAll("\\$\\{FORMAT}", format);
                CallableStatement stmtCreateExternalTable = connection.prepareCall(sql);
                stmtCreateExternalTable.setString("table_name", stage);
                stmtCreateExternalTable.setString("credential_name", parameters.getObjectStoreCredential());
                stmtCreateExternalTable.setString("file_uri_list", "https://<override_at_runtime>");
                if( useColumnList )
                    stmtCreateExternalTable.setString("column_list", columnList);
                else {
                    String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                            parameters.getNamespace(), parameters.getPrefixSeparator());
                    stmtCreateExternalTable.setString("file_uri_list", fileURI);
                }
                stmtCreateExternalTable.execute();
                return true;
            } catch (SQLException e) {
                logger.error("Cannot create external staging table Params bucket[{}]", Arrays.toString(params));
                logger.error("Table name [{}] Credential name [{}] format[{}]", stage, parameters.getObjectStoreCredential(), parameters.getFormat());
                logger.error("SQL[{}] Exception:", sql, e);
                try {
                    retrieveLoadErrors(params, "COPY");
                } catch (Exception e2) {
                    logger.debug("Exception while reading USER_LOAD_OPERATIONS.", e2);
                }
                return false;
            }
        }
        // The base class gets an empty argument array because the positional arguments are only
        // meaningful to this class.
        return super.createStagingTableLikeTarget(target, stage, isTempTable, ifNotExistsClause, coldef, new Object[0]);
    }
    @Override
    public boolean truncateStagingTable(String stage, CachedStatements cachedStatements) {
        // An external table has no rows to clear; its content is whatever file its URI points to.
        // It reports success without running SQL.
        if (adwEventHandlerProperties.isUseExternalTableForStaging() ) {
            return true;
        }
        return super.truncateStagingTable(stage, cachedStatements);
    }

    @Override
    public String truncateStagingTableSQL() {
        // The empty string keeps a truncate statement out of generated SQL when external tables
        // are used.
        if (adwEventHandlerProperties.isUseExternalTableForStaging()) {
            return "";
        }
        return super.truncateStagingTableSQL();
    }

    /**
     * Picks the staging template for the current mode. The column-list variant is used except for
     * Avro when the property for Avro column lists is off.
     */
    public String getStagingTableSQLTemplate(Object... params) {
        Parameters parameters = new Parameters(params).invoke(0);
        boolean useColumnList = true;
        if( isAvro(parameters.getFormat()) && !adwEventHandlerProperties.isUseColumnListForAvroExternalTable() ) {
            useColumnList = false;
        }
        return sqlTemplate.getSqlStaging(adwEventHandlerProperties.isUseExternalTableForStaging(), useColumnList);
    }

    public void setAdwEventHandlerProperties(AutonomousDataWareHouseEventHandlerProperties adwEventHandlerProperties) {
        this.adwEventHandlerProperties = adwEventHandlerProperties;
    }

    /**
     * Generate-SQL counterpart of createStagingTableLikeTarget. It writes the stage, credential,
     * placeholder URI and column list into the SQL as quoted literals instead of binding them, and
     * caches the column list in colMap the same way. The COLUMN_LIST placeholder is replaced only
     * when a column list is used.
     */
    @Override
    public String createStagingTableLikeTargetSQL(String target, String stage, boolean isTempTable,
                                                   boolean ifNotExistsClause, String coldef, Object... params) {
        if ( adwEventHandlerProperties.isUseExternalTableForStaging() ) {
            Parameters parameters = new Parameters(params).invoke(0);
            Triple<Set<String>, List<String>, String> triple = colMap.get(tableName);
            String columnList = triple.getRight();
            if( columnList == null ) {
                coldef = coldef.substring(2);
                coldef = coldef.substring(0, coldef.length() -2);
                colMap.put(tableName, Triple.of(triple.getLeft(), triple.getMiddle(), coldef));
                columnList = coldef;
            }
            boolean useColumnList = true;
            if( isAvro(parameters.getFormat()) && !adwEventHandlerProperties.isUseColumnListForAvroExternalTable() ) {
                useColumnList = false;
            }
            String sql = getStagingTableSQLTemplate(params);

            if(format == null) {
                getFormatParameter(parameters.getFormat());
            }
            sql = sql.replaceAll("\\$\\{STAGE}", "table_name => '" + stage + "'");
            sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", "credential_name => '" + parameters.getObjectStoreCredential() + "'");
            sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", "file_uri_list => 'https://<override_at_runtime>'");
            if( useColumnList )
                sql = sql.replaceAll("\\$\\{COLUMN_LIST}", "column_list => '" + columnList + "'");
            sql = sql.replaceAll("\\$\\{FORMAT}", format);
            return sql;
        }
        return super.createStagingTableLikeTargetSQL(target, stage, isTempTable, ifNotExistsClause, coldef, new Object[0]);
    }

    /**
     * The columnFunctionsMap, comparisonColumnExpr, handleMissingColumns and
     * useMissingColumnFieldMask arguments are replaced by this table's entry in colFunctionsMap, a
     * uuid-based NVL comparison and the validator's compressed-update flags. The file URI
     * placeholder becomes the named bind :file_uri_list, which executePreparedMergeStatement binds
     * or enrichMergeSQL replaces with a literal.
     */
    @Override
    public String getSQLMergeTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols, String template, String insertCondition, String updateCondition, String deleteCondition, boolean tableWithNoKey, boolean canNullKeyExist, String identifierQuote, String comparisonColumnExpr, boolean useTargetSchemaNameInUpdate, boolean handleMissingColumns, boolean useMissingColumnFieldMask, Map<String, Pair<String, List<String>>> columnFunctionsMap) {
        columnFunctionsMap = colFunctionsMap.getOrDefault(tableName, null);
        template = super.getSQLMergeTargetUsingStaged(target, stage, keys, cols, template, insertCondition, updateCondition, deleteCondition, tableWithNoKey, canNullKeyExist, identifierQuote, String.format("NVL(CAST(${COLNAME} AS VARCHAR2(4000)),'%s')", uuidString), useTargetSchemaNameInUpdate, AutonomousDataWareHouseConfigurationValidator.compressedUpdate, AutonomousDataWareHouseConfigurationValidator.missingFieldMask, columnFunctionsMap);
        template = template.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
        return template;
    }

    /**
     * Leaves :file_uri_list as a named bind, which executePreparedStagingRowCountStatement sets
     * before running the query.
     */
    @Override
    public String getSQLStageRowCountByKeys(String stage, Set<String> keys, String template) {
        template = super.getSQLStageRowCountByKeys(stage, keys, template);
        template = template.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
        return template;
    }

    /**
     * The argument array has three leading elements before the Parameters layout, hence invoke(3).
     * It records the stage row count as table statistics, optionally gathers target statistics,
     * binds the file URI in external mode, and runs the merge. In external mode it then commits
     * and applies large LOB values to the target table. It always rethrows a SQLException, after
     * recreating and validating the external table to log its load errors when the message has
     * ORA-29913, ODCIEXTTABLEFETCH or ORA-30653.
     */
    protected int executePreparedMergeStatement(PreparedStatement preparedStatement, String stage, int rowCountInStage, Object... params) throws SQLException {
        setTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), stage, rowCountInStage);
        boolean gatherStatsOnTarget = adwEventHandlerProperties.gatherTableStats();
        if(gatherStatsOnTarget) {
            gatherTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), getIdentifierQuoteString() + tableName.getShortName() + getIdentifierQuoteString());
        }
        Parameters parameters = new Parameters(params).invoke(3);
        String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                parameters.getNamespace(), parameters.getPrefixSeparator());
        if ( adwEventHandlerProperties.isUseExternalTableForStaging() )
            ((OraclePreparedStatement)preparedStatement).setStringAtName("file_uri_list", fileURI);
        try {
            int count = executeUpdate(preparedStatement);
            if (adwEventHandlerProperties.isUseExternalTableForStaging()) {
                // The commit comes before the LOB updates, so the merged rows stay committed even
                // if the LOB step later throws.
                commit();
                handleLargeLob(getTableName(tableName.getSchemaName(), tableName.getShortName()), parameters);
            }
            return count;
        } catch (SQLException exception) {
            logger.info("File URI used in the SQL statement[{}].", fileURI);
            if( (exception.getMessage().contains("ORA-29913") || exception.getMessage().contains("ODCIEXTTABLEFETCH") || exception.getMessage().contains("ORA-30653")) && adwEventHandlerProperties.isUseExternalTableForStaging() ) {
                if( isAvro(parameters.getFormat()) ) {
                    retrieveAvroExternalTableError(parameters, fileURI, exception, params);
                } else {
                    retrieveDelimitedFormatExternalTableError(parameters, fileURI, exception, params);
                }
            }
            throw exception;
        }
    }

    /**
     * Fills schema and table into the statistics-gathering call. The caller passes both already
     * quoted. When SQL is being generated, the call is recorded under the target table instead of
     * being executed. Execution errors are logged and not thrown, so a statistics failure never
     * stops a load.
     */
    private void gatherTableStats(String schema, String table) {
        String sql = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlGatherStatsForTable();
        sql = sql.replaceAll("\\$\\{SCHEMA}", schema);
        sql = sql.replaceAll("\\$\\{TABLE}", table);
        if(adwEventHandlerProperties.isGenerateSQL()) {
            addGenerateSQL(sql, getTableName(tableName.getSchemaName(), tableName.getShortName()));
            return;
        }
        try (CallableStatement stmtGatherStatsTable = connection.prepareCall(sql)) {
            if(stmtGatherStatsTable!=null) {
                stmtGatherStatsTable.execute();
            }
            logger.debug("Gather table stats SQL[{}]...", sql);
        } catch (SQLException e) {
            logger.error("Exception while gathering stats for table[{}.{}]. SQL[{}]", schema, table, sql, e);
        }
    }

    /**
     * Sets the table's row statistic to the given count instead of scanning the data. For example,
     * a rowCountInStage of 500 replaces NUMROWS with 500. Like gatherTableStats, it only records
     * the SQL when SQL is being generated and it logs instead of throwing on failure.
     */
    private void setTableStats(String schema, String table, int rows) {
        String sql = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlSetStatsForTable();
        sql = sql.replaceAll("\\$\\{SCHEMA}", schema);
        sql = sql.replaceAll("\\$\\{TABLE}", table);
        sql = sql.replaceAll("\\$\\{NUMROWS}", String.valueOf(rows));
        if(adwEventHandlerProperties.isGenerateSQL()) {
            addGenerateSQL(sql, getTableName(tableName.getSchemaName(), tableName.getShortName()));
            return;
        }
        try (CallableStatement stmtSetStatsTable = connection.prepareCall(sql)) {
            if(stmtSetStatsTable!=null) {
                stmtSetStatsTable.execute();
            }
            logger.debug("Set table stats SQL[{}]...", sql);
        } catch (SQLException e) {
            logger.error("Exception while setting table stats for table[{}.{}]. SQL[{}]", schema, table, sql, e);
        }
    }

    /**
     * Points the external staging table at the current file by writing the URI into the ALTER
     * statement text. When SQL is being generated it only records the statement. Errors are logged
     * and not thrown, so the table can stay pointed at an older file.
     */
    private void alterExternalTableFileUri(String stage, String fileURI) {
        String sql = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlAlterExternalTableLocation();
        sql = sql.replaceAll("\\$\\{SCHEMA}", getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString());
        sql = sql.replaceAll("\\$\\{STAGE}", stage);
        sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", fileURI);
        if(adwEventHandlerProperties.isGenerateSQL()) {
            addGenerateSQL(sql, getTableName(tableName.getSchemaName(), tableName.getShortName()));
            return;
        }
        try (PreparedStatement stmtPreparedStatement = connection.prepareStatement(sql)) {
            if(stmtPreparedStatement!=null) {
                stmtPreparedStatement.execute();
            }
            logger.debug("Alter external table SQL[{}]...", sql);
        } catch (SQLException e) {
            logger.error("Exception while gathering stats for table[{}]. SQL[{}]", stage, sql, e);
        }
    }

    /**
     * Runs DBMS_CLOUD.VALIDATE_EXTERNAL_TABLE on the quoted staging table, made of the prefix and
     * the short table name. Success produces no output. An error code of 20003 gets the owner and
     * validation log table name parsed from the message and dumped through retrieveLoadErrors. Any
     * other code makes it throw the original merge exception that was passed in.
     */
    private void validateExternalTable(Parameters parameters,
                                         SQLException exception, Object[] params) throws SQLException {
        String stage = "\"" + getStagingTablePrefix() + parameters.getTableMetaData().getTableName().getShortName() + "\"";
        try {
            String validateExternalTableSQL =
                    "BEGIN DBMS_CLOUD.VALIDATE_EXTERNAL_TABLE(table_name => '" + stage + "'); END;";
            CallableStatement validateExternalTable = connection.prepareCall(validateExternalTableSQL);
            validateExternalTable.execute();
        } catch (SQLException e) {
            if( e.getErrorCode() != 20003 )  {
                logger.error("Cannot validate external staging table [{}]", stage, e);
                throw exception;
            } else {
                String error = e.getMessage();
                // Captures the quoted owner and the quoted VALIDATE$...LOG table name, so a
                // message holding "ADMIN"."VALIDATE$12_LOG" yields ADMIN and VALIDATE$12_LOG. The
                // (?s) flag only takes effect from where it appears, so both names must be on the
                // message's first line, while any text after them may span lines.
                Pattern pattern = Pattern.compile(".*\"(.*)\"\\.\"(VALIDATE\\$.*LOG)\".*(?s).*");
                Matcher matcher = pattern.matcher(error);
                if( matcher.matches() && matcher.groupCount()>=2 && matcher.group(1)!=null && matcher.group(2)!=null ) {
                    String ownerName = matcher.group(1);
                    String logFileTable = matcher.group(2);
                    try {
                        retrieveLoadErrors(params, "VALIDATE", ownerName, logFileTable);
                    } catch (Exception exception1) {
                        logger.error("Exception while reading USER_LOAD_OPERATIONS.", exception1);
                    }
                }
            }
        }
    }

    /**
     * Binds the file URI, decoded with invoke(3) like the merge, into the row-count query's named
     * placeholder before running it. On failure it logs the URI and rethrows unchanged.
     */
    protected ResultSet executePreparedStagingRowCountStatement(PreparedStatement preparedStatement, Object... params) throws SQLException {
        Parameters parameters = new Parameters(params).invoke(3);
        String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                parameters.getNamespace(), parameters.getPrefixSeparator());
        ((OraclePreparedStatement) preparedStatement).setStringAtName("file_uri_list", fileURI);
        try {
            return preparedStatement.executeQuery();
        } catch (SQLException exception) {
            logger.info("File URI used in the SQL statement[{}].", fileURI);
            throw exception;
        }
    }

    /**
     * After an Avro external-table merge error, it drops the staging table and recreates it
     * without a column list against the failing file, reusing the shared format clause. It then
     * validates the table so the load errors are logged. If the recreation fails, it logs every
     * argument and throws the original merge exception instead of the new one.
     */
    private void retrieveAvroExternalTableError(Parameters parameters, String fileURI, SQLException exception, Object[] params) throws SQLException {
        String stage = "\"" + getStagingTablePrefix() + parameters.getTableMetaData().getTableName().getShortName() + "\"";
        CachedStatements cachedStatements = preparedStatementMap.getOrDefault(parameters.getTableMetaData().getTableName(), new CachedStatements(this));
        dropStagingTable(stage, cachedStatements);
        String sql = AutonomousDataWareHouseSQLTemplate.getInstance().getSqlExternalStagingTableWithoutColumnList();

        try {
            sql = sql.replaceAll("\\$\\{STAGE}", ":table_name");
            sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", ":credential_name");
            sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
            sql = sql.replaceAll("\\$\\{FORMAT}", format);
            CallableStatement stmtCreateExternalTable = connection.prepareCall(sql);
            stmtCreateExternalTable.setString("table_name", stage);
            stmtCreateExternalTable.setString("credential_name", parameters.getObjectStoreCredential());
            stmtCreateExternalTable.setString("file_uri_list", fileURI);
            stmtCreateExternalTable.execute();
        } catch (SQLException e) {
            logger.error("Cannot create external staging table with the following parameters...");
            int i = 1;
            for(Object param : params) {
                if(param instanceof TableMetaData) {
                    logger.error("Parameter [{}] [{}]", i, ((TableMetaData)param).getTableName().getOriginalName());
                } else {
                    logger.error("Parameter [{}] [{}]", i, param.toString());
                }
                ++i;
            }
            logger.error("Table name [{}] Credential name [{}] format[{}]", stage, parameters.getObjectStoreCredential(), parameters.getFormat());
            logger.error("SQL[{}] Exception:", sql, e);
            throw exception;
        }

        validateExternalTable(parameters, exception, params);
    }

    /**
     * Delimited-format counterpart of retrieveAvroExternalTableError. It drops the staging table,
     * recreates it with the cached column list against the failing file, and validates it so that
     * rejected rows are logged. If the recreation fails, it throws the original merge exception.
     */
    private void retrieveDelimitedFormatExternalTableError(Parameters parameters, String fileURI, SQLException exception, Object[] params) throws SQLException {
        String stage = "\"" + getStagingTablePrefix() + parameters.getTableMetaData().getTableName().getShortName() + "\"";
        CachedStatements cachedStatements = preparedStatementMap.getOrDefault(parameters.getTableMetaData().getTableName(), new CachedStatements(this));
        dropStagingTable(stage, cachedStatements);
        String columnList = getColumnList(parameters.getTableMetaData().getTableName().getFullName(), stage, parameters.getTableMetaData());
        String sql = sqlTemplate.getSqlStaging(adwEventHandlerProperties.isUseExternalTableForStaging(), true);
        try {
            sql = sql.replaceAll("\\$\\{STAGE}", ":table_name");
            sql = sql.replaceAll("\\$\\{OBJ_STORE_CRED}", ":credential_name");
            sql = sql.replaceAll("\\$\\{FILE_URI_LIST}", ":file_uri_list");
            sql = sql.replaceAll("\\$\\{FORMAT}", format);
            sql = sql.replaceAll("\\$\\{COLUMN_LIST}", ":column_list");
            CallableStatement stmtCreateExternalTable = connection.prepareCall(sql);
            stmtCreateExternalTable.setString("table_name", stage);
            stmtCreateExternalTable.setString("credential_name", parameters.getObjectStoreCredential());
            stmtCreateExternalTable.setString("file_uri_list", fileURI);
            stmtCreateExternalTable.setString("column_list", columnList);
            stmtCreateExternalTable.execute();
        } catch (SQLException e) {
            logger.error("Cannot create external staging table Params bucket[{}]", Arrays.toString(params));
            logger.error("Table name [{}] Credential name [{}] format[{}]", stage, parameters.getObjectStoreCredential(), parameters.getFormat());
            logger.error("SQL[{}] Exception:", sql, e);
            throw exception;
        }

        validateExternalTable(parameters, exception, params);
    }

    /**
     * Generate-SQL counterpart of executePreparedMergeStatement. It issues the same statistics
     * calls, then writes the quoted file URI into the text wherever :file_uri_list appears,
     * instead of binding it.
     */
    protected String enrichMergeSQL(String sql, String stage, int rowCountInStage, Object... params) {
        setTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), stage, rowCountInStage);
        boolean gatherStatsOnTarget = adwEventHandlerProperties.gatherTableStats();
        if (gatherStatsOnTarget) {
            gatherTableStats(getIdentifierQuoteString() + tableName.getSchemaName() + getIdentifierQuoteString(), getIdentifierQuoteString() + tableName.getShortName() + getIdentifierQuoteString());
        }
        Parameters parameters = new Parameters(params).invoke(3);
        String fileURI = getFileURIParameter(parameters.getLocation(), parameters.getRegion(), parameters.getBucket(), parameters.getObjectStoreDir(), parameters.getObjectName(),
                parameters.getNamespace(), parameters.getPrefixSeparator());
        sql = sql.replaceAll(":file_uri_list", "'" + fileURI + "'");
        return sql;
    }

    /**
     * Picks the merge template by staging mode and aggregation. APPEND_HINT becomes the
     * direct-path insert hint when the validator flag is set and a single space otherwise.
     */
    protected String getSqlMergeTargetUsingStaged() {
        String sql = sqlTemplate.getSqlMergeTargetUsingStaged(adwEventHandlerProperties.isUseExternalTableForStaging(), aggregateStagingTableRows);
        sql = sql.replaceAll("\\$\\{APPEND_HINT}", AutonomousDataWareHouseConfigurationValidator.sqlAppendHint ? " /*+ APPEND */ " : " ");
        return sql;
    }

    /**
     * The always-true predicate 1=1 is used as the merge's update condition.
     */
    protected String getMergeSqlUpdateCondition() {
        return "1=1";
    }

    /**
     * Drops staging tables only when the property asks for it, and does so before super.close,
     * which also runs when the drop is skipped.
     */
    @Override
    public void close(boolean shutdown) {
        if(adwEventHandlerProperties.isDropStagingTablesOnShutdown()) {
            dropStagingTable();
        } else {
            logger.debug("Staging tables will not be dropped on shutdown.");
        }
        super.close(shutdown);
    }

    protected String getStagingTablePrefix() {
        return adwEventHandlerProperties.getStagingTablePrefix();
    }

    protected Set<String> getLobTypes() {
        return lobTypes;
    }

    /**
     * Adds conversion functions only when the product name is Oracle, creating the map if it is
     * null; any other product gets the input back unchanged. With compressed updates, DATE maps to
     * TO_DATE and RAW to DBMS_LOB.SUBSTR. Any TIMESTAMP type ending in ZONE, such as TIMESTAMP(6)
     * WITH LOCAL TIME ZONE, maps to TO_TIMESTAMP_TZ, and other TIMESTAMP types map to
     * TO_TIMESTAMP, each with a fixed format argument. XMLTYPE maps to SYS.XMLTYPE.createXML
     * whether or not updates are compressed.
     */
    protected Map<String, Pair<String, List<String>>> getColumnFunctionsMap(Map<String, Pair<String, List<String>>> columnFunctions, DatabaseMetaData databaseMetaData, String columnName, String typeName) throws SQLException {
        if(databaseMetaData.getDatabaseProductName().equals("Oracle")) {
            if (columnFunctions == null) {
                columnFunctions = new HashMap<>();
            }
            if(AutonomousDataWareHouseConfigurationValidator.compressedUpdate) {
                if (typeName.equals("DATE")) {
                    List<String> params = new LinkedList<>();
                    params.add("'YYYY-MM-DD HH24:MI:SS'");
                    columnFunctions.put(columnName, Pair.of("TO_DATE", params));
                } else if (typeName.startsWith("TIMESTAMP") && typeName.endsWith("ZONE")) {
                    List<String> params = new LinkedList<>();
                    params.add("'YYYY-MM-DD HH24:MI:SS.FF9 TZH:TZM'");
                    columnFunctions.put(columnName, Pair.of("TO_TIMESTAMP_TZ", params));
                } else if (typeName.startsWith("TIMESTAMP")) {
                    List<String> params = new LinkedList<>();
                    params.add("'YYYY-MM-DD HH24:MI:SS.FF9'");
                    columnFunctions.put(columnName, Pair.of("TO_TIMESTAMP", params));
                } else if (typeName.equals("RAW")) {
                    columnFunctions.put(columnName, Pair.of("DBMS_LOB.SUBSTR", null));
                }
            }
            if(typeName.equals("XMLTYPE")) {
                columnFunctions.put(columnName, Pair.of("SYS.XMLTYPE.createXML", null));
            }
        }
        return columnFunctions;
    }
}
