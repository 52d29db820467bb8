// Stand-in for the warehouse JDBC driver's connection type (the driver itself is not used here).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
    String getUserName() throws SQLException;
}
