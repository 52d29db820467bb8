/*
 * Tests the event handler's own checks: setters and init refusing configuration, upstream states
 * it cannot load, the failure callback's rollback, and copies into an audit history table. setUp
 * runs once per class, creates the keyed table T_H and one insert file for it, and every test
 * shares that folder and database. States come from upstream() on the oci chain, and
 * withProperties copies a state with another table name or property set to reach each refusal
 * path. Each test that keeps a handler assigns it to the field so destroy releases it afterwards.
 */
package oracle.goldengate.eventhandler.adw;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.OCI_CHAIN;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.dataFile;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.handler;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.load;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.log;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.rows;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.sql;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.upstream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutonomousDataWareHouseEventHandlerTest {
    @TempDir
    static Path folder;
    private AutonomousDataWareHouseEventHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        AdwTestSupport.setUp(folder, true);
        sql("CREATE TABLE T_H (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))");
        // One insert of row 1 with name "a", at position 1.
        dataFile("HR.T_H/f1.avro", "optype,position,ID,NAME", new String[] {"I", "1", "1", "a"});
    }

    @AfterEach
    void destroy() {
        // A new instance is made per test, so the field stays null when a test never assigned it.
        if (handler != null) {
            handler.destroy();
        }
    }

    @Test
    void configurationIsRefusedBySettersAndInit() {
        // A handler with no URL or login at all fails at init.
        assertThrows(ConfigException.class, () -> new AutonomousDataWareHouseEventHandler().init(new DsConfiguration()));
        // Each of these is refused: a null password alone, a statement limit of 0 or 251, an
        // action spelled with underscores, a finalize action of delete, and an empty SQL
        // directory.
        assertThrows(ConfigException.class, () -> handler(h -> h.setPassword(null)));
        assertThrows(ConfigException.class, () -> handler(h -> h.setMaxStatements(0)));
        assertThrows(ConfigException.class, () -> handler(h -> h.setMaxStatements(251)));
        assertThrows(ConfigException.class, () -> handler(h -> h.setAction("merge_with_upsert")));
        assertThrows(ConfigException.class, () -> handler(h -> h.setFinalizeAction("delete")));
        assertThrows(ConfigException.class, () -> handler(h -> h.setGenerateSQLDir("")));
        // These are accepted: user and password both null, the action in mixed case, NONE as
        // finalize action and 1 as the statement limit.
        handler(h -> {
            h.setUserName(null);
            h.setPassword(null);
            h.setAction("MergeWithUpsert");
            h.setFinalizeAction("NONE");
            h.setMaxStatements(1);
        });
    }

    private static EventState withProperties(EventState state, TableName tableName, Properties properties) {
        // Keeps the metadata and operation counts of the original state and swaps in the given
        // table name and properties.
        return new EventState(tableName, state.getTableMetadata(), false, state.getOperationCountInfo(), properties);
    }

    @Test
    void executeAbendsWithoutATableOrAnObjectStoreFile() {
        handler = handler(h -> { });
        EventState state = upstream(OCI_CHAIN, "HR.T_H/f1.avro", true, false);
        Properties noLocation = new Properties();
        noLocation.putAll(state.getProperties());
        noLocation.remove("fw.location");
        Properties gcs = new Properties();
        gcs.putAll(state.getProperties());
        gcs.setProperty("fw.location", "gcs");
        // A null table name, the interlaced table name, no fw.location and a gcs location each end
        // in ABEND. Only the last case checks the logged message.
        assertEquals(ABEND, handler.execute(withProperties(state, null, state.getProperties()), new EventState()));
        assertEquals(ABEND, handler.execute(withProperties(state, EventState.interlacedTableName, state.getProperties()), new EventState()));
        assertEquals(ABEND, handler.execute(withProperties(state, state.getTableName(), noLocation), new EventState()));
        String log = log(() -> assertEquals(ABEND, handler.execute(withProperties(state, state.getTableName(), gcs), new EventState())));
        assertTrue(log.contains("requires its upstream event handler to write files into AWS S3 or OCI ObjectStore"), log);
    }

    @Test
    void failureCallbackRollsBackOnlyAfterASuccessfulStep() throws SQLException {
        handler = handler(h -> { });
        EventState state = upstream(OCI_CHAIN, "HR.T_H/f1.avro", true, false);
        // The load commits row 1, so T_H holds one committed row from here on.
        assertEquals(OK, load(handler, "HR.T_H/f1.avro"));
        // The client is looked up by table name, which gives the same connection the handler used.
        AutonomousDataWareHouseJDBCClient client = AutonomousDataWareHouseJDBCClient.getInstance(state.getTableName());
        // Left uncommitted on the client's connection, so count, running through that connection,
        // sees 2 rows.
        client.execute("INSERT INTO T_H VALUES (2, 'uncommitted')");
        // A state without eh.success must not roll back, so the uncommitted row stays.
        handler.failureCallback(state, new EventState());
        assertEquals(2, count(client));
        EventState thisState = new EventState();
        // With eh.success true the rollback discards row 2, and the count drops back to 1.
        thisState.getProperties().setProperty("eh.success", "true");
        handler.failureCallback(state, thisState);
        assertEquals(1, count(client));
    }

    @Test
    void copyToAuditHistoryTableKeepsEveryFilesOperations() throws Exception {
        sql("CREATE TABLE T_AUDIT (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))");
        // f1 holds two inserts at positions 1 and 2; f2 updates row 1 at position 3.
        dataFile("HR.T_AUDIT/f1.avro", "optype,position,ID,NAME", new String[] {"I", "1", "1", "a"}, new String[] {"I", "2", "2", "b"});
        dataFile("HR.T_AUDIT/f2.avro", "optype,position,ID,NAME", new String[] {"U", "3", "1", "c"});
        // The quoted lower-case optype and position columns are copied into the history table next
        // to the table's own columns.
        String audit = "SELECT \"optype\", \"position\", ID, NAME FROM HISTORICAL_T_AUDIT ORDER BY \"position\"";
        handler = handler(h -> {
            h.setCopyToAuditHistoryTable(true);
            h.setGatherStagingTableStats(true);
        });
        assertEquals(OK, load(handler, "HR.T_AUDIT/f1.avro"));
        assertEquals(OK, load(handler, "HR.T_AUDIT/f2.avro"));
        List<String> operations = List.of("I|1|1|a", "I|2|2|b", "U|3|1|c");
        // Both files' operations are kept in position order, including the update of a row that
        // had already been inserted.
        assertEquals(operations, rows(audit));
        handler.destroy();
        // Default external staging leaves the staging table's LOCATION at a placeholder that names no file.
        handler = handler(h -> h.setCopyToAuditHistoryTable(true));
        assertEquals(ABEND, load(handler, "HR.T_AUDIT/f2.avro"));
        // The failed load adds nothing, so f2's update does not appear a second time.
        assertEquals(operations, rows(audit));
    }

    /**
     * Counts through the client's own connection, so rows that connection has not yet committed
     * are included.
     */
    private static int count(AutonomousDataWareHouseJDBCClient client) throws SQLException {
        ResultSet rs = client.execute("SELECT COUNT(*) FROM T_H").getResultSet();
        rs.next();
        return rs.getInt(1);
    }
}
