// Stand-in for the replication host's JDBC client base for warehouse targets: it stages a data file
// into a staging table and merges that into the target, calling the subclass's hooks for every
// warehouse-specific step, or collects the SQL instead of running it in generate-SQL mode.
package oracle.goldengate.datasource.apply.jdbc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWareHouseJDBCClient {
    private static final Logger logger = LoggerFactory.getLogger(DataWareHouseJDBCClient.class);

    protected static final Map<TableName, DataWareHouseJDBCClient> tableNameJDBCClientMap = new ConcurrentHashMap<>();
    protected static final AtomicInteger activeConnections = new AtomicInteger();
    private static int nextPooledClient = 0;

    protected Connection connection;
    protected TableName tableName;
    protected SQLTemplate sqlTemplate;
    protected String stagingTableCols;
    protected String identifierQuoteString = "\"";
    /** Per table: key column names, all column names, and the cached column list or null. */
    protected final Map<TableName, Triple<Set<String>, List<String>, String>> colMap = new HashMap<>();
    /** Per table: column to conversion function and its extra arguments. */
    protected final Map<TableName, Map<String, Pair<String, List<String>>>> colFunctionsMap = new HashMap<>();
    protected final Map<TableName, CachedStatements> preparedStatementMap = new HashMap<>();

    private final boolean generateSQL;
    private final boolean aggregateStagingTableRows;
    private final boolean reportThroughput;
    private final Map<TableName, Map<String, String>> columnTypes = new HashMap<>();
    private final Map<TableName, String> stagingTables = new LinkedHashMap<>();
    private final List<String> tableSQLs = new ArrayList<>();

    /** Statements kept open per table. */
    public static class CachedStatements {
        public PreparedStatement stmtCopyDataIntoStage;

        public CachedStatements(DataWareHouseJDBCClient client) {
        }

        void close() {
            try {
                if (stmtCopyDataIntoStage != null) {
                    stmtCopyDataIntoStage.close();
                }
            } catch (SQLException e) {
                logger.debug("Cannot close a cached statement.", e);
            }
            stmtCopyDataIntoStage = null;
        }
    }

    public DataWareHouseJDBCClient(String driverClass, String connectionURL, String userName, String password,
                                   boolean isGenerateSQL, String dateFormat, String timestampFormat,
                                   SQLTemplate sqlTemplate, String stagingTableCols,
                                   boolean aggregateStagingTableRows, Integer maxStatements, TableName tableName,
                                   boolean reportThroughput) {
        this.generateSQL = isGenerateSQL;
        this.sqlTemplate = sqlTemplate;
        this.stagingTableCols = stagingTableCols;
        this.aggregateStagingTableRows = aggregateStagingTableRows;
        this.tableName = tableName;
        this.reportThroughput = reportThroughput;
        connect(driverClass, connectionURL, userName, password);
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new ConfigException(e);
        }
    }

    /** Hands out one of the open clients, in turn, pointed at the given table. */
    protected static synchronized DataWareHouseJDBCClient getInstanceFromPool(TableName tableName) {
        List<DataWareHouseJDBCClient> clients = tableNameJDBCClientMap.values().stream().distinct()
                .collect(Collectors.toList());
        DataWareHouseJDBCClient client = clients.get(nextPooledClient++ % clients.size());
        client.tableName = tableName;
        return client;
    }

    public static void closeAll(boolean shutdown) {
        new LinkedHashSet<>(tableNameJDBCClientMap.values()).forEach(client -> client.close(shutdown));
        tableNameJDBCClientMap.clear();
    }

    public void connect(String driverClass, String connectionURL, String user, String password) {
        try {
            connection = DriverManager.getConnection(connectionURL, user, password);
        } catch (SQLException e) {
            throw new ConfigException("Cannot connect to " + connectionURL, e);
        }
    }

    public Statement execute(String sql) {
        try {
            Statement statement = connection.createStatement();
            statement.execute(sql);
            return statement;
        } catch (SQLException e) {
            logger.error("Exception executing SQL[{}]", sql, e);
            return null;
        }
    }

    public int executeUpdate(PreparedStatement preparedStatement) throws SQLException {
        return preparedStatement.executeUpdate();
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            logger.error("Exception during rollback.", e);
        }
    }

    public String getTableName(String schema, String name) {
        return schema == null ? quote(name) : quote(schema) + "." + quote(name);
    }

    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    public void addGenerateSQL(String sql, String table) {
        tableSQLs.add(sql);
    }

    public List<String> getTableSQLs() {
        List<String> sqls = new ArrayList<>(tableSQLs);
        tableSQLs.clear();
        return sqls;
    }

    public boolean generateSQL(List<String> sqls, String fileName, String separator, String end, String header) {
        StringBuilder sb = new StringBuilder(header);
        sqls.forEach(sql -> sb.append(sql).append(separator));
        sb.append(end);
        try {
            File file = new File(fileName);
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            logger.info("SQL written to file[{}].", fileName);
            return true;
        } catch (IOException e) {
            logger.error("Cannot write SQL file[{}].", fileName, e);
            return false;
        }
    }

    /** params[0] is the table's TableMetaData, the rest is handed on to the hooks. */
    public boolean stage(String target, String stage, boolean stageOnly, boolean isTempTable, boolean ifNotExists,
                         String[] cols, boolean copyToAudit, String auditTable, Object... params) {
        TableMetaData tableMetaData = (TableMetaData) params[0];
        tableName = tableMetaData.getTableName();
        try {
            CachedStatements cachedStatements = preparedStatementMap.get(tableName);
            if (cachedStatements == null) {
                readColumns(tableMetaData);
                cachedStatements = new CachedStatements(this);
                String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, cols);
                if (coldef == null) {
                    return false;
                }
                if (generateSQL) {
                    addGenerateSQL(createStagingTableLikeTargetSQL(target, stage, isTempTable, ifNotExists, coldef, params), target);
                } else {
                    dropStagingTable(stage, cachedStatements);
                    if (!createStagingTableLikeTarget(target, stage, isTempTable, ifNotExists, coldef, params)) {
                        return false;
                    }
                    stagingTables.put(tableName, stage);
                }
                preparedStatementMap.put(tableName, cachedStatements);
            } else if (generateSQL) {
                String truncate = truncateStagingTableSQL();
                if (!truncate.isEmpty()) {
                    addGenerateSQL(truncate.replace("${STAGE}", stage), target);
                }
            } else if (!truncateStagingTable(stage, cachedStatements)) {
                return false;
            }
            if (generateSQL) {
                String sql = getSQLStaging(target, stage, null, params);
                if (sql != null) {
                    addGenerateSQL(sql, target);
                }
            } else if (!copyDataIntoStagingTable(target, stage, params)) {
                return false;
            }
            return !copyToAudit || copyToAuditTable(target, stage, auditTable);
        } catch (SQLException e) {
            logger.error("Cannot stage into table[{}].", stage, e);
            return false;
        }
    }

    private void readColumns(TableMetaData tableMetaData) throws SQLException {
        Set<String> keys = tableMetaData.getKeyColumns().stream().map(ColumnMetaData::getColumnName)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<String> columns = tableMetaData.getColumnMetaData().stream().map(ColumnMetaData::getColumnName)
                .collect(Collectors.toList());
        colMap.put(tableName, Triple.of(keys, columns, null));
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        Map<String, Pair<String, List<String>>> functions = null;
        Map<String, String> types = new HashMap<>();
        try (ResultSet rs = databaseMetaData.getColumns(null, tableName.getSchemaName(), tableName.getShortName(), null)) {
            while (rs.next()) {
                types.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
                functions = getColumnFunctionsMap(functions, databaseMetaData, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
            }
        }
        columnTypes.put(tableName, types);
        colFunctionsMap.put(tableName, functions);
    }

    private boolean copyToAuditTable(String target, String stage, String auditTable) throws SQLException {
        List<String> sqls = new ArrayList<>();
        if (!generateSQL && !tableExists(auditTable)) {
            sqls.add("CREATE TABLE " + auditTable + " AS SELECT * FROM " + stage + " WHERE 1=0");
        }
        sqls.add("INSERT INTO " + auditTable + " SELECT * FROM " + stage);
        for (String sql : sqls) {
            if (generateSQL) {
                addGenerateSQL(sql, target);
            } else if (execute(sql) == null) {
                return false;
            }
        }
        if (!generateSQL) {
            commit();
        }
        return true;
    }

    private boolean tableExists(String table) {
        try (Statement statement = connection.createStatement()) {
            statement.executeQuery("SELECT * FROM " + table + " WHERE 1=0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean merge(String target, String stage, Object... params) {
        return merge(target, stage, false, params);
    }

    public boolean mergeWithUpsert(String target, String stage, Object... params) {
        return merge(target, stage, true, params);
    }

    /** params[0..2] are the deletes, updates and inserts of the file, params[3] the TableMetaData. */
    private boolean merge(String target, String stage, boolean upsert, Object[] params) {
        tableName = ((TableMetaData) params[3]).getTableName();
        Triple<Set<String>, List<String>, String> columns = colMap.get(tableName);
        boolean tableWithNoKey = columns.getLeft().isEmpty();
        Set<String> keys = columns.getLeft();
        if (tableWithNoKey) {
            Map<String, String> types = columnTypes.getOrDefault(tableName, Collections.emptyMap());
            keys = columns.getMiddle().stream().filter(c -> !getLobTypes().contains(types.get(c)))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        String optype = "STAGE." + quote("optype");
        String sql = getSQLMergeTargetUsingStaged(target, stage, keys, columns.getMiddle(),
                getSqlMergeTargetUsingStaged(), upsert ? optype + " <> 'D'" : optype + " = 'I'",
                getMergeSqlUpdateCondition(), optype + " = 'D'", tableWithNoKey, tableWithNoKey,
                identifierQuoteString, "${COLNAME}", false, false, false, colFunctionsMap.get(tableName));
        long start = System.nanoTime();
        try {
            int rowCount = (int) ((long) params[0] + (long) params[1] + (long) params[2]);
            if (aggregateStagingTableRows && !generateSQL) {
                String countSQL = getSQLStageRowCountByKeys(stage, keys, sqlTemplate.getSqlStageRowCountByKeys());
                try (PreparedStatement countStatement = connection.prepareStatement(countSQL);
                     ResultSet rs = executePreparedStagingRowCountStatement(countStatement, params)) {
                    rowCount = rs.next() ? rs.getInt(1) : 0;
                }
            }
            if (generateSQL) {
                addGenerateSQL(enrichMergeSQL(sql, stage, rowCount, params), target);
                return true;
            }
            int rows;
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                rows = executePreparedMergeStatement(preparedStatement, stage, rowCount, params);
            }
            commit();
            if (reportThroughput) {
                reportThroughput(target, rows, start);
            }
            return true;
        } catch (SQLException e) {
            logger.error("Cannot merge staging table[{}] into table[{}]. SQL[{}]", stage, target, sql, e);
            return false;
        }
    }

    protected void reportThroughput(String target, int rows, long startNanos) {
        long millis = (System.nanoTime() - startNanos) / 1_000_000;
        logger.info("Merged [{}] rows into table[{}] in [{}] ms.", rows, target, millis);
    }

    public boolean truncateTable(String target) {
        String sql = "TRUNCATE TABLE " + target;
        if (generateSQL) {
            addGenerateSQL(sql, target);
            return true;
        }
        if (execute(sql) == null) {
            return false;
        }
        try {
            commit();
            return true;
        } catch (SQLException e) {
            logger.error("Cannot commit the truncate of table[{}].", target, e);
            return false;
        }
    }

    /** Forgets the table's columns, statements and staging table, so the next stage re-creates it. */
    public boolean metadataChangeEvent(TableName changed) {
        colMap.remove(changed);
        colFunctionsMap.remove(changed);
        columnTypes.remove(changed);
        CachedStatements cachedStatements = preparedStatementMap.remove(changed);
        if (cachedStatements != null) {
            cachedStatements.close();
        }
        return true;
    }

    public boolean createStagingTableLikeTarget(String target, String stage, boolean isTempTable,
                                                boolean ifNotExistsClause, String coldef, Object... params) {
        return execute(createStagingTableLikeTargetSQL(target, stage, isTempTable, ifNotExistsClause, coldef, params)) != null;
    }

    public String createStagingTableLikeTargetSQL(String target, String stage, boolean isTempTable,
                                                  boolean ifNotExistsClause, String coldef, Object... params) {
        return sqlTemplate.getSqlStagingTableDDL().replace("${STAGE}", stage).replace("${COLDEF}", coldef);
    }

    public boolean truncateStagingTable(String stage, CachedStatements cachedStatements) {
        return execute(truncateStagingTableSQL().replace("${STAGE}", stage)) != null;
    }

    public String truncateStagingTableSQL() {
        return "TRUNCATE TABLE ${STAGE}";
    }

    public String getSQLStageRowCountByKeys(String stage, Set<String> keys, String template) {
        return template.replace("${STAGE}", stage).replace("${KEYS}", quoteAll(keys));
    }

    public String getSQLUpdateTargetColumns(String target, List<String> keys, List<String> keyValues,
                                            List<String> cols, List<String> colValues, String template) {
        List<String> set = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            set.add(quote(cols.get(i)) + " = " + colValues.get(i));
        }
        List<String> where = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            where.add(quote(keys.get(i)) + " = " + keyValues.get(i));
        }
        return template.replace("${TARGET}", target).replace("${SET_CLAUSE}", "SET " + String.join(", ", set))
                .replace("${WHERECLAUSE}", String.join(" AND ", where));
    }

    public String getSQLMergeTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols,
                                               String template, String insertCondition, String updateCondition,
                                               String deleteCondition, boolean tableWithNoKey, boolean canNullKeyExist,
                                               String identifierQuote, String comparisonColumnExpr,
                                               boolean useTargetSchemaNameInUpdate, boolean handleMissingColumns,
                                               boolean useMissingColumnFieldMask,
                                               Map<String, Pair<String, List<String>>> columnFunctionsMap) {
        String q = identifierQuote;
        List<String> keyCondition = new ArrayList<>();
        for (String key : keys) {
            String targetColumn = "TARGET." + q + key + q;
            String stagedValue = stagedValue(key, q, columnFunctionsMap);
            keyCondition.add(canNullKeyExist
                    ? comparisonColumnExpr.replace("${COLNAME}", targetColumn) + " = " + comparisonColumnExpr.replace("${COLNAME}", stagedValue)
                    : targetColumn + " = " + stagedValue);
        }
        List<String> set = new ArrayList<>();
        List<String> insertValues = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            String column = cols.get(i);
            String value = stagedValue(column, q, columnFunctionsMap);
            insertValues.add(value);
            if (keys.contains(column)) {
                continue;
            }
            // A column that the row marks missing keeps the target's value: in the field mask, one
            // character per column in table order, 'M' marks it; otherwise its <column>_isMissing flag is 1.
            if (handleMissingColumns) {
                String missing = useMissingColumnFieldMask
                        ? "SUBSTR(STAGE." + q + "field_mask" + q + ", " + (i + 1) + ", 1) = 'M'"
                        : "STAGE." + q + column + "_isMissing" + q + " = 1";
                value = "CASE WHEN " + missing + " THEN TARGET." + q + column + q + " ELSE " + value + " END";
            }
            set.add(q + column + q + " = " + value);
        }
        // Where every column is a key, the first key keeps the target's own value, so the SET clause is not empty.
        if (set.isEmpty()) {
            String key = keys.iterator().next();
            set.add(q + key + q + " = TARGET." + q + key + q);
        }
        return template.replace("${TARGET}", target)
                .replace("${STAGE}", stage)
                .replace("${KEYS}", quoteAll(keys))
                .replace("${KEY_CONDITION}", String.join(" AND ", keyCondition))
                .replace("${SET_CLAUSE}", "SET " + String.join(", ", set))
                .replace("${INSERT_COLS}", quoteAll(cols))
                .replace("${INSERT_VALUES}", String.join(", ", insertValues))
                .replace("${INSERT_CONDITION}", insertCondition)
                .replace("${UPDATE_CONDITION}", updateCondition)
                .replace("${DELETE_CONDITION}", deleteCondition);
    }

    private String stagedValue(String column, String q, Map<String, Pair<String, List<String>>> columnFunctionsMap) {
        String value = "STAGE." + q + column + q;
        Pair<String, List<String>> function = columnFunctionsMap == null ? null : columnFunctionsMap.get(column);
        if (function == null) {
            return value;
        }
        List<String> arguments = new ArrayList<>();
        arguments.add(value);
        if (function.getRight() != null) {
            arguments.addAll(function.getRight());
        }
        return function.getLeft() + "(" + String.join(", ", arguments) + ")";
    }

    private String quote(String name) {
        return identifierQuoteString + name + identifierQuoteString;
    }

    private String quoteAll(Iterable<String> names) {
        List<String> quoted = new ArrayList<>();
        names.forEach(name -> quoted.add(quote(name)));
        return String.join(", ", quoted);
    }

    /** Drops the staging tables that this client created. */
    public void dropStagingTable() {
        stagingTables.forEach((table, stage) ->
                dropStagingTable(stage, preparedStatementMap.getOrDefault(table, new CachedStatements(this))));
        stagingTables.clear();
    }

    public boolean dropStagingTable(String stage, CachedStatements cachedStatements) {
        cachedStatements.close();
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE " + stage);
            logger.info("Staging table[{}] dropped.", stage);
            return true;
        } catch (SQLException e) {
            logger.debug("Staging table[{}] not dropped.", stage, e);
            return false;
        }
    }

    public void close(boolean shutdown) {
        preparedStatementMap.values().forEach(CachedStatements::close);
        preparedStatementMap.clear();
        try {
            connection.close();
        } catch (SQLException e) {
            logger.error("Cannot close the JDBC connection.", e);
        }
        activeConnections.decrementAndGet();
    }

    // Hooks with plain defaults; the warehouse's client overrides them.

    public String getSQLStaging(String target, String stage, String template, Object... params) {
        return null;
    }

    public String getStagingTableColumnDefinitions(TableMetaData tableMetaData, String target, String stage,
                                                   String[] additionalStagingCols) {
        return null;
    }

    public boolean copyDataIntoStagingTable(String target, String stage, Object[] params) {
        return true;
    }

    protected int executePreparedMergeStatement(PreparedStatement preparedStatement, String stage, int rowCountInStage,
                                                Object... params) throws SQLException {
        return executeUpdate(preparedStatement);
    }

    protected ResultSet executePreparedStagingRowCountStatement(PreparedStatement preparedStatement,
                                                                Object... params) throws SQLException {
        return preparedStatement.executeQuery();
    }

    protected String enrichMergeSQL(String sql, String stage, int rowCountInStage, Object... params) {
        return sql;
    }

    protected String getSqlMergeTargetUsingStaged() {
        return sqlTemplate.getSqlMergeTargetUsingStaged(false, aggregateStagingTableRows);
    }

    protected String getMergeSqlUpdateCondition() {
        return "1=1";
    }

    protected String getStagingTablePrefix() {
        return "";
    }

    protected Set<String> getLobTypes() {
        return Collections.emptySet();
    }

    protected Map<String, Pair<String, List<String>>> getColumnFunctionsMap(
            Map<String, Pair<String, List<String>>> columnFunctions, DatabaseMetaData databaseMetaData,
            String columnName, String typeName) throws SQLException {
        return columnFunctions;
    }
}
