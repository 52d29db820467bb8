// Stand-in for the ADW warehouse and its JDBC driver: a connection to jdbc:oracle:thin:@NAME is a
// connection to the H2 database NAME (Oracle compatibility mode) in the folder that the system
// property adw.stub.db names ("mem" for an in-memory database; ./adwdb by default). H2 does the
// relational work; this class adds the warehouse's dictionary views, the statements H2 cannot run
// (ALTER SESSION, the warehouse's MERGE form, external tables, named binds) and hands the PL/SQL
// calls on to WarehouseCalls.
package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

public class Warehouse {
    public static final String URL_PREFIX = "jdbc:oracle:thin:@";

    /**
     * V$PARAMETER holds only the one row merged here, and USER_TAB_COLUMNS, unlike the warehouse
     * view, has an OWNER column and lists every schema's columns, not just the current user's; its
     * CHAR_USED is always B, never C for character semantics.
     */
    private static final String[] DICTIONARY = {
        "CREATE SCHEMA IF NOT EXISTS SYS",
        "CREATE TABLE IF NOT EXISTS SYS.V$PARAMETER(NAME VARCHAR2(80) PRIMARY KEY, VALUE VARCHAR2(4000))",
        "MERGE INTO SYS.V$PARAMETER KEY(NAME) VALUES ('private_temp_table_prefix', 'ORA$PTT_')",
        "CREATE TABLE IF NOT EXISTS SYS.USER_CREDENTIALS(CREDENTIAL_NAME VARCHAR2(128) PRIMARY KEY,"
            + " USERNAME VARCHAR2(4000), ENABLED VARCHAR2(5))",
        "CREATE SEQUENCE IF NOT EXISTS SYS.LOAD_OPERATION_ID",
        "CREATE TABLE IF NOT EXISTS SYS.USER_LOAD_OPERATIONS(ID NUMBER PRIMARY KEY, TYPE VARCHAR2(128),"
            + " START_TIME TIMESTAMP, UPDATE_TIME TIMESTAMP, STATUS VARCHAR2(9), OWNER_NAME VARCHAR2(128),"
            + " TABLE_NAME VARCHAR2(128), FILE_URI_LIST VARCHAR2(4000), ROWS_LOADED NUMBER,"
            + " LOGFILE_TABLE VARCHAR2(128), BADFILE_TABLE VARCHAR2(128))",
        "CREATE TABLE IF NOT EXISTS SYS.EXTERNAL_TABLES(OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128),"
            + " CREDENTIAL_NAME VARCHAR2(128), LOCATION VARCHAR2(4000), FORMAT VARCHAR2(4000), PRIMARY KEY(OWNER, TABLE_NAME))",
        "CREATE TABLE IF NOT EXISTS SYS.USER_TAB_STATISTICS(OWNER VARCHAR2(128), TABLE_NAME VARCHAR2(128),"
            + " NUM_ROWS NUMBER, LAST_ANALYZED TIMESTAMP, PRIMARY KEY(OWNER, TABLE_NAME))",
        // The warehouse's names for H2's column types: DATE is H2's TIMESTAMP(0) in Oracle mode.
        "CREATE VIEW IF NOT EXISTS SYS.USER_TAB_COLUMNS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME,"
            + " CASE WHEN DATA_TYPE = 'TIMESTAMP' AND DATETIME_PRECISION = 0 THEN 'DATE'"
            + " WHEN DATA_TYPE = 'TIMESTAMP' THEN 'TIMESTAMP(' || DATETIME_PRECISION || ')'"
            + " WHEN DATA_TYPE = 'TIMESTAMP WITH TIME ZONE' THEN 'TIMESTAMP(' || DATETIME_PRECISION || ') WITH TIME ZONE'"
            + " WHEN DATA_TYPE IN ('NUMERIC', 'DECFLOAT', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'"
            + " WHEN DATA_TYPE IN ('DOUBLE PRECISION', 'REAL') THEN 'FLOAT'"
            + " WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR'"
            + " WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB'"
            + " WHEN DATA_TYPE = 'BINARY VARYING' THEN 'RAW' ELSE DATA_TYPE END DATA_TYPE,"
            + " CHARACTER_MAXIMUM_LENGTH DATA_LENGTH,"
            + " CASE WHEN DATA_TYPE IN ('NUMERIC', 'DOUBLE PRECISION', 'REAL') THEN NUMERIC_PRECISION END DATA_PRECISION,"
            + " CASE WHEN DATA_TYPE = 'NUMERIC' THEN NUMERIC_SCALE"
            + " WHEN DATA_TYPE IN ('INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 0 END DATA_SCALE,"
            + " CASE WHEN DATA_TYPE IN ('CHARACTER VARYING', 'CHARACTER') THEN CHARACTER_MAXIMUM_LENGTH ELSE 0 END CHAR_LENGTH,"
            + " CASE WHEN DATA_TYPE IN ('CHARACTER VARYING', 'CHARACTER') THEN 'B' END CHAR_USED,"
            + " CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLABLE, ORDINAL_POSITION COLUMN_ID"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')",
    };

    /**
     * Only this exact line layout is recognised; a MERGE written any other way goes to H2 as it
     * is, whereas the warehouse accepts any layout.
     */
    private static final Pattern MERGE = Pattern.compile("MERGE\\s*(?:/\\*\\+.*?\\*/)?\\s*INTO (.+) TARGET\\s*\\n"
            + "USING (.+) STAGE\\s*\\nON \\((.+)\\)\\s*\\nWHEN MATCHED THEN UPDATE (.+) WHERE (.+)\\s*\\n"
            + "DELETE WHERE \\((.+)\\)\\s*\\nWHEN NOT MATCHED THEN INSERT \\((.+)\\)\\s*\\nVALUES \\((.+)\\)\\s*\\n"
            + "WHERE \\((.+)\\)\\s*");
    private static final Pattern EXTERNAL_MODIFY = Pattern.compile(
            "(\"[^\"]+\"(?:\\.\"[^\"]+\")?|[\\w$#.]+)\\s+EXTERNAL MODIFY\\s*\\(\\s*LOCATION\\s*\\(\\s*(:\\w+|'[^']*')\\s*\\)\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /** A table that a statement reads as it is, not through EXTERNAL MODIFY. */
    private static final Pattern TABLE_READ = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+((?>(?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?))(?!\\s+EXTERNAL\\s+MODIFY)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP_TABLE = Pattern.compile("DROP TABLE (\\S+)", Pattern.CASE_INSENSITIVE);

    public static Connection connect(String url, String user, String password) throws SQLException {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            throw new SQLException("Invalid connection URL [" + url + "].");
        }
        String name = url.substring(URL_PREFIX.length()).replaceAll("[^A-Za-z0-9_]", "_");
        String folder = System.getProperty("adw.stub.db", "./adwdb");
        String h2Url = "jdbc:h2:" + ("mem".equals(folder) ? "mem:" + name + ";DB_CLOSE_DELAY=-1"
                : new File(folder, name).getAbsolutePath()) + ";MODE=Oracle;NON_KEYWORDS=VALUE";
        Properties info = new Properties();
        info.setProperty("user", user == null ? "" : user);
        info.setProperty("password", password == null ? "" : password);
        Connection h2 = org.h2.Driver.load().connect(h2Url, info);
        String schema = h2.getMetaData().getUserName();
        try (Statement statement = h2.createStatement()) {
            for (String sql : DICTIONARY) {
                statement.execute(sql);
            }
            statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
            statement.execute("SET SCHEMA \"" + schema + "\"");
            statement.execute("SET SCHEMA_SEARCH_PATH \"" + schema + "\", SYS");
        }
        return (Connection) Proxy.newProxyInstance(Warehouse.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, new ConnectionHandler(h2, schema));
    }

    static Object delegate(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Owner and name of a table named as in SQL: quoted parts keep their case, others are upper case. */
    static String[] qualifiedName(String name, String currentSchema) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|([^.\"]+)").matcher(name.trim());
        while (matcher.find()) {
            parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2).toUpperCase());
        }
        return parts.size() == 1 ? new String[] {currentSchema, parts.get(0)} : new String[] {parts.get(0), parts.get(1)};
    }

    private static class ConnectionHandler implements InvocationHandler {
        private final Connection h2;
        private final String schema;

        ConnectionHandler(Connection h2, String schema) {
            this.h2 = h2;
            this.schema = schema;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getUserName":
                    return schema;
                case "createStatement":
                    return statement(null);
                case "prepareStatement":
                case "prepareCall":
                    return statement((String) args[0]);
                case "getMetaData":
                    DatabaseMetaData metaData = h2.getMetaData();
                    return Proxy.newProxyInstance(Warehouse.class.getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
                            (p, m, a) -> metaData(metaData, m, a));
                default:
                    return delegate(h2, method, args);
            }
        }

        private Object statement(String sql) throws SQLException {
            return Proxy.newProxyInstance(Warehouse.class.getClassLoader(),
                    new Class<?>[] {CallableStatement.class, OraclePreparedStatement.class},
                    new StatementHandler(new WarehouseCalls(h2, schema), sql));
        }

        /** The warehouse's product name and its column type names. */
        private Object metaData(DatabaseMetaData metaData, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("getDatabaseProductName")) {
                return "Oracle";
            }
            if (method.getName().equals("getColumns")) {
                // The result has only these five columns, not the full set that JDBC's getColumns
                // defines (DATA_TYPE as a java.sql.Types code, COLUMN_SIZE and the rest), and the
                // catalog argument is ignored.
                PreparedStatement statement = h2.prepareStatement("SELECT OWNER TABLE_SCHEM, TABLE_NAME, COLUMN_NAME,"
                        + " DATA_TYPE TYPE_NAME, COLUMN_ID ORDINAL_POSITION FROM SYS.USER_TAB_COLUMNS"
                        + " WHERE OWNER LIKE ? AND TABLE_NAME LIKE ? AND COLUMN_NAME LIKE ? ORDER BY OWNER, TABLE_NAME, COLUMN_ID");
                for (int i = 1; i <= 3; i++) {
                    statement.setString(i, args[i] == null ? "%" : (String) args[i]);
                }
                statement.closeOnCompletion();
                return statement.executeQuery();
            }
            return delegate(metaData, method, args);
        }
    }

    /**
     * One statement of the warehouse. A prepared one keeps its SQL, turned into H2's form once; the
     * external tables it reads are filled from their files (those EXTERNAL MODIFY names, else their
     * LOCATION) each time it runs, and emptied again once it has run.
     */
    private static class StatementHandler implements InvocationHandler {
        private final WarehouseCalls calls;
        private final String sql;
        private final Map<String, String> namedBinds = new HashMap<>();
        /** Owner and name of each table the statement reads, with the location EXTERNAL MODIFY gives it or null. */
        private final List<String[]> tablesRead = new ArrayList<>();
        private final Statement h2;
        private Statement current;

        StatementHandler(WarehouseCalls calls, String sql) throws SQLException {
            this.calls = calls;
            this.sql = sql;
            String translated = sql == null || !runsOnH2(sql) ? null : translate(sql);
            this.h2 = translated == null ? calls.connection().createStatement() : calls.connection().prepareStatement(translated);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            boolean withSql = args != null && args.length > 0 && args[0] instanceof String;
            if ((name.equals("setString") && args[0] instanceof String) || name.equals("setStringAtName")) {
                // Values set by name are only stored: they feed WarehouseCalls and EXTERNAL MODIFY
                // locations, and unlike the Oracle driver they are never bound to :name
                // placeholders of a statement run on H2.
                namedBinds.put((String) args[0], (String) args[1]);
                return null;
            }
            if (name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate")) {
                String text = withSql ? (String) args[0] : sql;
                if (!runsOnH2(text)) {
                    calls.call(text.trim(), namedBinds);
                    current = null;
                    // executeQuery answers null for a statement handled by WarehouseCalls, whereas
                    // JDBC requires a non-null ResultSet.
                    return name.equals("executeQuery") ? null : name.equals("execute") ? (Object) false : (Object) 0;
                }
                current = h2;
                if (!withSql) {
                    return run(method, args);
                }
                tablesRead.clear();
                args[0] = translate(text);
                Object result = run(method, args);
                Matcher drop = DROP_TABLE.matcher(text.trim());
                if (drop.matches()) {
                    calls.forgetExternalTable(drop.group(1));
                }
                return result;
            }
            if (name.equals("getResultSet") || name.equals("getUpdateCount") || name.equals("getMoreResults")) {
                return current == null ? (name.equals("getResultSet") ? null : name.equals("getUpdateCount") ? -1 : false)
                        : delegate(current, method, args);
            }
            return delegate(h2, method, args);
        }

        private static boolean runsOnH2(String text) {
            return !WarehouseCalls.handles(text.trim());
        }

        /** H2's form of the statement; the external tables it reads with EXTERNAL MODIFY are noted. */
        private String translate(String text) {
            Matcher merge = MERGE.matcher(text.trim());
            if (merge.matches()) {
                // DELETE WHERE becomes a separate WHEN MATCHED branch tested on the row before the
                // update, whereas the warehouse tests it on the updated values, so results differ
                // when the delete condition reads a column that the update changes.
                text = "MERGE INTO " + merge.group(1) + " TARGET USING " + merge.group(2) + " STAGE ON (" + merge.group(3)
                        + ") WHEN MATCHED AND (" + merge.group(5) + ") AND (" + merge.group(6) + ") THEN DELETE"
                        + " WHEN MATCHED AND (" + merge.group(5) + ") THEN UPDATE " + merge.group(4)
                        + " WHEN NOT MATCHED AND (" + merge.group(9) + ") THEN INSERT (" + merge.group(7)
                        + ") VALUES (" + merge.group(8) + ")";
            }
            // Only tables after FROM or JOIN are noted, so an external table named directly after
            // USING, which the warehouse would read from its file, is not filled from its file
            // here unless EXTERNAL MODIFY names it.
            Matcher read = TABLE_READ.matcher(text);
            while (read.find()) {
                tablesRead.add(tableRead(read.group(1), null));
            }
            Matcher external = EXTERNAL_MODIFY.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (external.find()) {
                tablesRead.add(tableRead(external.group(1), external.group(2)));
                external.appendReplacement(sb, Matcher.quoteReplacement(external.group(1)));
            }
            external.appendTail(sb);
            return sb.toString();
        }

        private String[] tableRead(String name, String location) {
            String[] table = qualifiedName(name, calls.schema());
            return new String[] {table[0], table[1], location};
        }

        private Object run(Method method, Object[] args) throws Throwable {
            List<String[]> loaded = new ArrayList<>();
            try {
                for (String[] read : tablesRead) {
                    String[] table = {read[0], read[1]};
                    String location = read[2] == null ? null : read[2].startsWith(":") ? namedBinds.get(read[2].substring(1))
                            : read[2].substring(1, read[2].length() - 1);
                    if (calls.loadExternalTable(table, location)) {
                        loaded.add(table);
                    }
                }
                return delegate(h2, method, args);
            } finally {
                for (String[] table : loaded) {
                    calls.clearExternalTable(table);
                }
            }
        }
    }
}
