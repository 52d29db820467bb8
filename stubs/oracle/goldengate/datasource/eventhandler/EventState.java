// Stand-in for the replication host's event state: what one handler of a chain hands to the next.
package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

public class EventState {
    /** The table name of a file that holds the rows of several tables. */
    public static final TableName interlacedTableName = new TableName("GG.INTERLACED");

    private TableName tableName;
    private TableMetaData tableMetaData;
    private boolean metadataChange;
    private OperationCountInfo operationCountInfo = new OperationCountInfo(0, 0, 0);
    private Properties properties = new Properties();

    public EventState() {
    }

    public EventState(TableName tableName, TableMetaData tableMetaData, boolean metadataChange,
                      OperationCountInfo operationCountInfo, Properties properties) {
        this.tableName = tableName;
        this.tableMetaData = tableMetaData;
        this.metadataChange = metadataChange;
        this.operationCountInfo = operationCountInfo;
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public TableName getTableName() {
        return tableName;
    }

    public TableMetaData getTableMetadata() {
        return tableMetaData;
    }

    public boolean metadataChange() {
        return metadataChange;
    }

    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }

    public void copyEventState(EventState other) {
        tableName = other.tableName;
        tableMetaData = other.tableMetaData;
        metadataChange = other.metadataChange;
        operationCountInfo = other.operationCountInfo;
        properties = new Properties();
        properties.putAll(other.properties);
    }

    public static class OperationCountInfo {
        private final long insertCount;
        private final long updateCount;
        private final long deleteCount;

        public OperationCountInfo(long insertCount, long updateCount, long deleteCount) {
            this.insertCount = insertCount;
            this.updateCount = updateCount;
            this.deleteCount = deleteCount;
        }

        public long getInsertCount() {
            return insertCount;
        }

        public long getUpdateCount() {
            return updateCount;
        }

        public long getDeleteCount() {
            return deleteCount;
        }
    }
}
