// Stand-in for the warehouse JDBC driver class that the metadata provider loads by name: a
// java.sql.Driver for jdbc:oracle:thin:@NAME URLs that connects to the H2-backed warehouse stand-in.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Opens H2 through Warehouse; the real driver connects to an Oracle database.
        return acceptsURL(url) ? Warehouse.connect(url, info.getProperty("user"), info.getProperty("password")) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only thin URLs match; the real driver also takes jdbc:oracle:oci: URLs.
        return url != null && url.startsWith(Warehouse.URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
