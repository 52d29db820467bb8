// Stand-in for the replication host's data source configuration, handed to a handler's init.
package oracle.goldengate.datasource;

public class DsConfiguration {
}
