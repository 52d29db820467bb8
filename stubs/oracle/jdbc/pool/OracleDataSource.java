// Stand-in for the warehouse JDBC driver's data source: connects to the H2-backed warehouse stand-in.
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.Warehouse;

public class OracleDataSource {
    private String url;
    private Properties connectionProperties = new Properties();

    public void setURL(String url) {
        this.url = url;
    }

    public void setConnectionProperties(Properties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public Connection getConnection() throws SQLException {
        // Only the user and password properties are read; Oracle's data source also honours
        // others.
        return Warehouse.connect(url, connectionProperties.getProperty("user"), connectionProperties.getProperty("password"));
    }
}
