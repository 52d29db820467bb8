// Stand-in for the replication host's data source type; only the status a handler returns.
package oracle.goldengate.datasource;

public interface GGDataSource {
    enum Status { OK, ABEND }
}
