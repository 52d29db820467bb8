// Stand-in for the warehouse JDBC driver's prepared statement type: binds by :name.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
    void setStringAtName(String name, String value) throws SQLException;
}
