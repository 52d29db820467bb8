// Stand-in for the replication host's table metadata: columns in table order and the key columns.
package oracle.goldengate.datasource.meta;

import java.util.List;

public class TableMetaData {
    private final TableName tableName;
    private final List<ColumnMetaData> columns;
    private final List<ColumnMetaData> keyColumns;

    public TableMetaData(TableName tableName, List<ColumnMetaData> columns, List<ColumnMetaData> keyColumns) {
        this.tableName = tableName;
        this.columns = columns;
        this.keyColumns = keyColumns;
    }

    public TableName getTableName() {
        return tableName;
    }

    public List<ColumnMetaData> getColumnMetaData() {
        return columns;
    }

    public List<ColumnMetaData> getKeyColumns() {
        return keyColumns;
    }
}
