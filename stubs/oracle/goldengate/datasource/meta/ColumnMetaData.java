// Stand-in for the replication host's column metadata.
package oracle.goldengate.datasource.meta;

public class ColumnMetaData {
    private final String columnName;

    public ColumnMetaData(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getOriginalColumnName() {
        return columnName;
    }
}
