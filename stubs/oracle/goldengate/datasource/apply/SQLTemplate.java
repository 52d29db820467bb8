// Stand-in for the replication host's SQL template interface, as its JDBC client base uses it.
package oracle.goldengate.datasource.apply;

public interface SQLTemplate {
    String getSqlMergeTargetUsingStaged(Object... params);

    String getSqlStaging(Object... params);

    String getSqlStagingTableDDL();

    String getSqlStageRowCountByKeys(Object... params);

    /** UPDATE of some columns of the rows with the given key values. */
    default String getSqlUpdateColumns() {
        return "UPDATE ${TARGET} ${SET_CLAUSE} WHERE ${WHERECLAUSE}";
    }
}
