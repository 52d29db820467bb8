// Stand-in for the replication host's metadata provider: the jdbc kind, which reads a table's
// columns (in order) and primary key columns from JDBC DatabaseMetaData.
package oracle.goldengate.datasource.metadata.provider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import oracle.goldengate.datasource.conf.PropertyOption.Prop;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

public class DsMDP {
    public enum MDP { jdbc }

    private final Properties properties;
    private Connection connection;

    public DsMDP(Properties properties) {
        this.properties = properties;
    }

    public void initMDP() {
        String type = properties.getProperty(Prop.MDP_KEY_PREFIX + "type");
        // Only the jdbc type is accepted; the host's other metadata provider types, such as avro
        // and hive, end in ConfigException here.
        if (!MDP.jdbc.name().equals(type)) {
            throw new ConfigException("Unsupported metadata provider type [" + type + "].");
        }
        try {
            Class.forName(properties.getProperty(Prop.MDP_KEY_PREFIX + "driverClassName"));
            connection = DriverManager.getConnection(properties.getProperty(Prop.MDP_KEY_PREFIX + "connectionUrl"),
                    properties.getProperty(Prop.MDP_KEY_PREFIX + "userName"),
                    properties.getProperty(Prop.MDP_KEY_PREFIX + "password"));
        } catch (ClassNotFoundException | SQLException e) {
            throw new ConfigException("Cannot initialize the JDBC metadata provider.", e);
        }
        TargetMetaDataStore.setMetaDataProvider(this);
    }

    /** Columns in table order and primary key columns in key order, or null for an unknown table. */
    public TableMetaData getTableMetaData(TableName tableName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        List<ColumnMetaData> columns = new ArrayList<>();
        try (ResultSet rs = metaData.getColumns(null, tableName.getSchemaName(), tableName.getShortName(), null)) {
            while (rs.next()) {
                // Each column keeps only its name; the data type and other attributes that the
                // host's column metadata carries are not read.
                columns.add(new ColumnMetaData(rs.getString("COLUMN_NAME")));
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        TreeMap<Integer, ColumnMetaData> keys = new TreeMap<>();
        try (ResultSet rs = metaData.getPrimaryKeys(null, tableName.getSchemaName(), tableName.getShortName())) {
            while (rs.next()) {
                keys.put(rs.getInt("KEY_SEQ"), new ColumnMetaData(rs.getString("COLUMN_NAME")));
            }
        }
        return new TableMetaData(tableName, columns, new ArrayList<>(keys.values()));
    }
}
