// Stand-in for the warehouse's own procedures, run on the H2 database of the warehouse stand-in:
// DBMS_CLOUD credentials, COPY_DATA, external tables (CREATE_EXTERNAL_TABLE, VALIDATE_EXTERNAL_TABLE,
// ALTER TABLE ... LOCATION and the files that statements read through them), DBMS_STATS, ALTER SESSION.
// Loads record themselves in USER_LOAD_OPERATIONS and write rejected rows to their log tables.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarehouseCalls {
    private static final Pattern CALL = Pattern.compile("BEGIN\\s+(\\w+\\.\\w+)\\s*\\((.*)\\)\\s*;\\s*END;",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern NAMED_ARGUMENT = Pattern.compile("(?s)\\s*(\\w+)\\s*=>\\s*(.*)");
    private static final Pattern ALTER_LOCATION = Pattern.compile("ALTER TABLE (\\S+) LOCATION \\('([^']*)'\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Map<String, String[]> PARAMETERS = Map.of(
            "DBMS_CLOUD.CREATE_CREDENTIAL", new String[] {"credential_name", "username", "password"},
            "DBMS_CLOUD.DROP_CREDENTIAL", new String[] {"credential_name"},
            "DBMS_CLOUD.COPY_DATA", new String[] {"table_name", "credential_name", "file_uri_list", "schema_name", "field_list", "format"},
            "DBMS_CLOUD.CREATE_EXTERNAL_TABLE", new String[] {"table_name", "credential_name", "file_uri_list", "column_list", "field_list", "format"},
            "DBMS_CLOUD.VALIDATE_EXTERNAL_TABLE", new String[] {"table_name", "schema_name"},
            "DBMS_STATS.GATHER_TABLE_STATS", new String[] {"ownname", "tabname"},
            "DBMS_STATS.SET_TABLE_STATS", new String[] {"ownname", "tabname", "partname", "stattab", "statid", "numrows"});

    private final Connection h2;
    private final String schema;

    WarehouseCalls(Connection h2, String schema) {
        this.h2 = h2;
        this.schema = schema;
    }

    Connection connection() {
        return h2;
    }

    String schema() {
        return schema;
    }

    /** True for the statements that call runs rather than H2. */
    static boolean handles(String sql) {
        String upper = sql.toUpperCase();
        return upper.startsWith("BEGIN") || upper.startsWith("ALTER SESSION") || ALTER_LOCATION.matcher(sql).matches();
    }

    /** Runs a PL/SQL call, ALTER SESSION or ALTER TABLE ... LOCATION. */
    void call(String sql, Map<String, String> binds) throws SQLException {
        // ALTER SESSION is accepted and does nothing in this stub, whereas Oracle changes the
        // session's settings, such as its NLS date and number formats.
        if (sql.toUpperCase().startsWith("ALTER SESSION")) {
            return;
        }
        Matcher alter = ALTER_LOCATION.matcher(sql);
        if (alter.matches()) {
            String[] table = Warehouse.qualifiedName(alter.group(1), schema);
            update("UPDATE SYS.EXTERNAL_TABLES SET LOCATION = ? WHERE OWNER = ? AND TABLE_NAME = ?", alter.group(2), table[0], table[1]);
            return;
        }
        Matcher call = CALL.matcher(sql);
        String procedure = call.matches() ? call.group(1).toUpperCase() : null;
        if (procedure == null || !PARAMETERS.containsKey(procedure)) {
            // Any block other than the listed DBMS_CLOUD and DBMS_STATS calls fails here with
            // PLS-00201, while Oracle runs any valid PL/SQL block.
            throw new SQLException("PLS-00201: identifier must be declared: " + sql, "99999", 6550);
        }
        Map<String, String> args = arguments(PARAMETERS.get(procedure), call.group(2), binds);
        switch (procedure) {
            case "DBMS_CLOUD.CREATE_CREDENTIAL":
                createCredential(identifier(args.get("credential_name")), args.get("username"), args.get("password"));
                break;
            case "DBMS_CLOUD.DROP_CREDENTIAL":
                if (update("DELETE FROM SYS.USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", identifier(args.get("credential_name"))) == 0) {
                    throw new SQLException("ORA-20004: Credential does not exist", "99999", 20004);
                }
                break;
            case "DBMS_CLOUD.COPY_DATA":
                // The field_list argument is parsed but never passed on, in this call and in
                // CREATE_EXTERNAL_TABLE, unlike DBMS_CLOUD, which uses it to describe the fields
                // of the source file.
                copyData(table(args), identifier(args.get("credential_name")), args.get("file_uri_list"), args.get("format"));
                break;
            case "DBMS_CLOUD.CREATE_EXTERNAL_TABLE":
                createExternalTable(table(args), identifier(args.get("credential_name")), args.get("file_uri_list"),
                        args.get("column_list"), args.get("format"));
                break;
            case "DBMS_CLOUD.VALIDATE_EXTERNAL_TABLE":
                validateExternalTable(table(args));
                break;
            default:
                String[] table = {identifier(args.get("ownname")), identifier(args.get("tabname"))};
                columns(table);
                boolean gather = procedure.endsWith("GATHER_TABLE_STATS");
                boolean external = gather && loadExternalTable(table, null);
                long rows = gather
                        ? query("SELECT COUNT(*) FROM \"" + table[0] + "\".\"" + table[1] + "\"") : Long.parseLong(args.get("numrows"));
                if (external) {
                    clearExternalTable(table);
                }
                // For SET_TABLE_STATS the partname, stattab and statid arguments are read but
                // ignored, so the row count always lands on the whole table in the dictionary;
                // Oracle can set partition statistics or write them to a user statistics table
                // instead.
                update("MERGE INTO SYS.USER_TAB_STATISTICS KEY(OWNER, TABLE_NAME) VALUES (?, ?, ?, CURRENT_TIMESTAMP)",
                        table[0], table[1], rows);
                h2.commit();
        }
    }

    private void createCredential(String name, String username, String password) throws SQLException {
        if (name == null || username == null || password == null) {
            throw new SQLException("ORA-20010: Missing credential name, username or password", "99999", 20010);
        }
        if (query("SELECT COUNT(*) FROM SYS.USER_CREDENTIALS WHERE CREDENTIAL_NAME = ?", name) > 0) {
            throw new SQLException("ORA-20022: Credential \"" + schema + "\".\"" + name + "\" already exists", "99999", 20022);
        }
        // The password is checked for null but never stored, unlike DBMS_CLOUD.CREATE_CREDENTIAL,
        // which keeps the secret for later object store access.
        update("INSERT INTO SYS.USER_CREDENTIALS VALUES (?, ?, 'TRUE')", name, username);
        h2.commit();
    }

    private void checkCredential(String name) throws SQLException {
        if (query("SELECT COUNT(*) FROM SYS.USER_CREDENTIALS WHERE CREDENTIAL_NAME = ? AND ENABLED = 'TRUE'", name) == 0) {
            throw new SQLException("ORA-20004: Credential \"" + schema + "\".\"" + name + "\" does not exist or is not enabled", "99999", 20004);
        }
    }

    private void copyData(String[] table, String credential, String uri, String formatClause) throws SQLException {
        checkCredential(credential);
        Map<String, String> format = ObjectStore.format(formatClause);
        List<String> columns = columns(table);
        long id = query("SELECT NEXT VALUE FOR SYS.LOAD_OPERATION_ID");
        String logTable = createLogTable(table[0], "COPY$" + id + "_LOG");
        String badTable = createLogTable(table[0], "COPY$" + id + "_BAD");
        Savepoint savepoint = h2.setSavepoint();
        List<String[]> rejected = insert(table, columns, ObjectStore.read(uri, format, columns));
        boolean failed = rejected.size() > rejectLimit(format);
        if (failed) {
            h2.rollback(savepoint);
        }
        finishLoad(id, "COPY", failed, table, uri, logTable, badTable, rejected);
    }

    private void createExternalTable(String[] table, String credential, String uri, String columnList, String format) throws SQLException {
        checkCredential(credential);
        if (columnList == null) {
            if (!ObjectStore.isAvro(ObjectStore.format(format))) {
                throw new SQLException("ORA-20000: Missing column list", "99999", 20000);
            }
            columnList = ObjectStore.avroColumnList(uri);
        }
        try (Statement statement = h2.createStatement()) {
            statement.execute("CREATE TABLE \"" + table[0] + "\".\"" + table[1] + "\" (" + columnList + ")");
        }
        update("MERGE INTO SYS.EXTERNAL_TABLES KEY(OWNER, TABLE_NAME) VALUES (?, ?, ?, ?, ?)", table[0], table[1], credential, uri, format);
        h2.commit();
    }

    /**
     * Fills an external table with the rows of the file at the URI (its LOCATION when the URI is
     * null) for one statement; false, and nothing done, for a plain table.
     */
    boolean loadExternalTable(String[] table, String uri) throws SQLException {
        String[] external = externalTable(table);
        if (external == null) {
            return false;
        }
        checkCredential(external[0]);
        Map<String, String> format = ObjectStore.format(external[2]);
        List<String> columns = columns(table);
        List<ObjectStore.Row> rows;
        try {
            rows = ObjectStore.read(uri == null ? external[1] : uri, format, columns);
        } catch (SQLException e) {
            throw new SQLException("ORA-29913: error in executing ODCIEXTTABLEOPEN callout\n" + e.getMessage(), "99999", 29913, e);
        }
        Savepoint savepoint = h2.setSavepoint();
        clearExternalTable(table);
        List<String[]> rejected = insert(table, columns, rows);
        if (rejected.size() > rejectLimit(format)) {
            h2.rollback(savepoint);
            throw new SQLException("ORA-29913: error in executing ODCIEXTTABLEFETCH callout\nORA-30653: reject limit reached: "
                    + rejected.get(0)[1], "99999", 29913);
        }
        return true;
    }

    /** Empties an external table, which holds no rows of its own between statements. */
    void clearExternalTable(String[] table) throws SQLException {
        update("DELETE FROM \"" + table[0] + "\".\"" + table[1] + "\"");
    }

    void forgetExternalTable(String name) throws SQLException {
        String[] table = Warehouse.qualifiedName(name, schema);
        update("DELETE FROM SYS.EXTERNAL_TABLES WHERE OWNER = ? AND TABLE_NAME = ?", table[0], table[1]);
    }

    private void validateExternalTable(String[] table) throws SQLException {
        String[] external = externalTable(table);
        if (external == null) {
            throw new SQLException("ORA-20000: \"" + table[0] + "\".\"" + table[1] + "\" is not an external table", "99999", 20000);
        }
        Map<String, String> format = ObjectStore.format(external[2]);
        List<String> columns = columns(table);
        long id = query("SELECT NEXT VALUE FOR SYS.LOAD_OPERATION_ID");
        String logTable = createLogTable(table[0], "VALIDATE$" + id + "_LOG");
        Savepoint savepoint = h2.setSavepoint();
        List<String[]> rejected = insert(table, columns, ObjectStore.read(external[1], format, columns));
        h2.rollback(savepoint);
        finishLoad(id, "VALIDATE", rejected.size() > rejectLimit(format), table, external[1], logTable, null, rejected);
    }

    /** Writes the rejected rows to the log tables and the load to USER_LOAD_OPERATIONS; raises ORA-20003 when it failed. */
    private void finishLoad(long id, String type, boolean failed, String[] table, String uri, String logTable,
                            String badTable, List<String[]> rejected) throws SQLException {
        for (String[] row : rejected) {
            update("INSERT INTO \"" + table[0] + "\".\"" + logTable + "\" VALUES (?)", row[1]);
            if (badTable != null) {
                update("INSERT INTO \"" + table[0] + "\".\"" + badTable + "\" VALUES (?)", row[0]);
            }
        }
        update("INSERT INTO SYS.USER_LOAD_OPERATIONS VALUES (?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?)",
                id, type, failed ? "FAILED" : "COMPLETED", table[0], table[1], uri,
                failed ? 0 : query("SELECT COUNT(*) FROM \"" + table[0] + "\".\"" + table[1] + "\""), logTable, badTable);
        h2.commit();
        if (failed) {
            throw new SQLException("ORA-20003: Reject limit reached, query table \"" + table[0] + "\".\"" + logTable
                    + "\" for error details", "99999", 20003);
        }
    }

    /** Inserts the rows; returns each rejected row's text and error. */
    private List<String[]> insert(String[] table, List<String> columns, List<ObjectStore.Row> rows) throws SQLException {
        List<String> marks = new ArrayList<>();
        List<String> quoted = new ArrayList<>();
        columns.forEach(c -> {
            marks.add("?");
            quoted.add("\"" + c + "\"");
        });
        List<String[]> rejected = new ArrayList<>();
        try (PreparedStatement statement = h2.prepareStatement("INSERT INTO \"" + table[0] + "\".\"" + table[1] + "\" ("
                + String.join(", ", quoted) + ") VALUES (" + String.join(", ", marks) + ")")) {
            for (ObjectStore.Row row : rows) {
                for (int i = 0; i < row.values.length; i++) {
                    statement.setObject(i + 1, row.values[i]);
                }
                try {
                    statement.executeUpdate();
                } catch (SQLException e) {
                    rejected.add(new String[] {row.text, "error processing row: " + row.text + ": " + e.getMessage()});
                }
            }
        }
        return rejected;
    }

    private String createLogTable(String owner, String name) throws SQLException {
        update("CREATE TABLE \"" + owner + "\".\"" + name + "\" (RECORD VARCHAR2(4000))");
        return name;
    }

    private List<String> columns(String[] table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (PreparedStatement statement = h2.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            statement.setString(1, table[0]);
            statement.setString(2, table[1]);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
        }
        if (columns.isEmpty()) {
            throw new SQLException("ORA-00942: table or view \"" + table[0] + "\".\"" + table[1] + "\" does not exist", "42000", 942);
        }
        return columns;
    }

    /** Credential, location and format of an external table, or null for any other table. */
    private String[] externalTable(String[] table) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement("SELECT CREDENTIAL_NAME, LOCATION, FORMAT FROM SYS.EXTERNAL_TABLES"
                + " WHERE OWNER = ? AND TABLE_NAME = ?")) {
            statement.setString(1, table[0]);
            statement.setString(2, table[1]);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null;
            }
        }
    }

    private String[] table(Map<String, String> args) {
        String owner = args.get("schema_name");
        String[] table = Warehouse.qualifiedName(args.get("table_name"), schema);
        return owner == null ? table : new String[] {identifier(owner), table[1]};
    }

    private static int rejectLimit(Map<String, String> format) {
        return Integer.parseInt(format.getOrDefault("rejectlimit", "0"));
    }

    /** A quoted name keeps its case, any other is upper case. */
    private static String identifier(String name) {
        return name == null ? null : name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
    }

    /** The named and positional arguments of a call; :name takes its bound value, a 'literal' its text. */
    private static Map<String, String> arguments(String[] parameters, String text, Map<String, String> binds) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        Map<String, String> args = new HashMap<>();
        for (int i = 0; i < parts.size() && i < parameters.length; i++) {
            Matcher named = NAMED_ARGUMENT.matcher(parts.get(i));
            String name = named.matches() ? named.group(1).toLowerCase() : parameters[i];
            String value = (named.matches() ? named.group(2) : parts.get(i)).trim();
            if (value.startsWith(":")) {
                value = binds.get(value.substring(1));
            } else if (value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            args.put(name, value);
        }
        return args;
    }

    private long query(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = h2.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }
}
