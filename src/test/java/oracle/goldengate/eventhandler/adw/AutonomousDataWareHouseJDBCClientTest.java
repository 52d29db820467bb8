/*
 * Runs whole loads through the event handler and checks what its JDBC client leaves in the
 * database. The cases cover staging by copy or by external table; merges with and without a key,
 * with aggregation and with upsert; truncation; SQL written to a file instead of run; staging
 * rebuilt after a metadata change; large LOBs of S3 files; failure logs; dropping staging tables;
 * the pooled client; and statistics. The database and folder are shared by the whole class, so
 * each test creates its own table and data files. Staging tables appear as _STAGE_ plus the table
 * name.
 */
package oracle.goldengate.eventhandler.adw;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.OCI_CHAIN;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.avro;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.chain;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.dataFile;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.handler;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.load;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.log;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.rows;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.sql;
import static oracle.goldengate.eventhandler.adw.AdwTestSupport.upstream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handler's jobs, staged and merged through its JDBC client on the warehouse stand-in. */
class AutonomousDataWareHouseJDBCClientTest {
    /**
     * The operation type, its position, the two table columns and the field mask; the mask is null
     * unless a test needs it.
     */
    private static final String FIELDS = "optype,position,ID,NAME,field_mask";

    @TempDir
    static Path folder;
    private AutonomousDataWareHouseEventHandler handler;

    @BeforeAll
    static void setUp() throws SQLException {
        // Creates the credential once for every test in the class.
        AdwTestSupport.setUp(folder, true);
    }

    @AfterEach
    void destroy() {
        if (handler != null) {
            handler.destroy();
        }
    }

    /**
     * Every table made here has ID as its primary key and a NAME column.
     */
    private static void table(String name) throws SQLException {
        sql("CREATE TABLE " + name + " (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))");
    }

    @Test
    void stageLoadsTheFileThroughCopyDataAndEmptiesTheStagingTableForTheNext() throws Exception {
        table("T_COPY");
        // f1 inserts row 1 and then updates it; f2 deletes it.
        dataFile("HR.T_COPY/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null}, new String[] {"U", "2", "1", "b", null});
        dataFile("HR.T_COPY/f2.avro", FIELDS, new String[] {"D", "3", "1", "b", null});
        handler = handler(h -> {
            h.setAction("stage");
            h.setUseExternalTableForStaging(false);
        });
        assertEquals(OK, load(handler, "HR.T_COPY/f1.avro"));
        // With action "stage", both rows of f1 sit in the staging table in position order and are
        // not merged.
        assertEquals(List.of("I|1|a", "U|1|b"), rows("SELECT \"optype\", ID, NAME FROM \"_STAGE_T_COPY\" ORDER BY \"position\""));
        // The second file arrives with no metadata change, and its staging table must then hold
        // only its own row.
        assertEquals(OK, Host.run(handler, upstream(OCI_CHAIN, "HR.T_COPY/f2.avro", false, false), new EventState()));
        assertEquals(List.of("D|1|b"), rows("SELECT \"optype\", ID, NAME FROM \"_STAGE_T_COPY\""));
        // The target stays empty, because staging alone never merges.
        assertEquals(List.of(), rows("SELECT * FROM T_COPY"));
    }

    @Test
    void stageThroughTheExternalTablePointsItAtTheFileAndGathersItsStats() throws Exception {
        table("T_EXT");
        dataFile("HR.T_EXT/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null}, new String[] {"I", "2", "2", "b", null});
        handler = handler(h -> {
            h.setAction("stage");
            h.setGatherStagingTableStats(true);
        });
        // The default external-table staging is used here.
        assertEquals(OK, load(handler, "HR.T_EXT/f1.avro"));
        assertEquals(List.of("1|a", "2|b"), rows("SELECT ID, NAME FROM \"_STAGE_T_EXT\" ORDER BY ID"));
        // NUM_ROWS of 2 matches the two rows in f1.
        assertEquals(List.of("2"), rows("SELECT NUM_ROWS FROM SYS.USER_TAB_STATISTICS WHERE TABLE_NAME = '_STAGE_T_EXT'"));
    }

    @Test
    void mergeAppliesInsertsUpdatesAndDeletesAndKeepsMissingColumns() throws Exception {
        table("T_MERGE");
        dataFile("HR.T_MERGE/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null},
                new String[] {"I", "2", "2", "b", null}, new String[] {"I", "3", "3", "c", null});
        // Row 2's NAME is missing from its update: the mask marks the second column.
        dataFile("HR.T_MERGE/f2.avro", FIELDS, new String[] {"U", "4", "1", "a2", "PP"},
                new String[] {"U", "5", "2", null, "PM"}, new String[] {"D", "6", "3", "c", "PP"});
        // Aggregation is off, so each of f2's rows is merged on its own.
        handler = handler(h -> h.setAggregateStagingTableRows(false));
        assertEquals(OK, load(handler, "HR.T_MERGE/f1.avro"));
        assertEquals(OK, load(handler, "HR.T_MERGE/f2.avro"));
        assertEquals(List.of("1|a2", "2|b"), rows("SELECT ID, NAME FROM T_MERGE ORDER BY ID"));
    }

    @Test
    void mergeOfATableWithNoKeyMatchesAllColumnsWithNullMatchingNull() throws Exception {
        sql("CREATE TABLE T_NOKEY (ID NUMBER(10), NAME VARCHAR2(20))");
        dataFile("HR.T_NOKEY/f1.avro", FIELDS, new String[] {"I", "1", "1", "red", null},
                new String[] {"I", "2", "2", "blue", null}, new String[] {"I", "3", "3", null, null},
                new String[] {"I", "4", "4", "green", null});
        // With no key, the deletes must match on every column. Row (3, null) only goes if null
        // matches null, so 1|red and 4|green remain.
        dataFile("HR.T_NOKEY/f2.avro", FIELDS, new String[] {"D", "5", "2", "blue", null}, new String[] {"D", "6", "3", null, null});
        handler = handler(h -> { });
        assertEquals(OK, load(handler, "HR.T_NOKEY/f1.avro"));
        assertEquals(OK, load(handler, "HR.T_NOKEY/f2.avro"));
        assertEquals(List.of("1|red", "4|green"), rows("SELECT ID, NAME FROM T_NOKEY ORDER BY ID"));
    }

    @Test
    void mergeOfAggregatedRowsAppliesTheNewestRowPerKey() throws Exception {
        table("T_AGG");
        sql("INSERT INTO T_AGG VALUES (1, 'old')");
        // Aggregation is on by default, and both updates touch key 1. The one at position 2 with
        // "y" is newer, so it must replace "old" and "x" must never show.
        dataFile("HR.T_AGG/f1.avro", FIELDS, new String[] {"U", "1", "1", "x", null}, new String[] {"U", "2", "1", "y", null});
        handler = handler(h -> { });
        assertEquals(OK, load(handler, "HR.T_AGG/f1.avro"));
        assertEquals(List.of("1|y"), rows("SELECT ID, NAME FROM T_AGG"));
    }

    @Test
    void mergeWithUpsertInsertsTheUpdateOfAnAbsentRow() throws Exception {
        table("T_UPSERT");
        // Row 1 does not exist, so only an upsert can turn this update into a new row.
        dataFile("HR.T_UPSERT/f1.avro", FIELDS, new String[] {"U", "1", "1", "new", null});
        handler = handler(h -> {
            h.setAction("mergeWithUpsert");
            h.setAggregateStagingTableRows(false);
        });
        assertEquals(OK, load(handler, "HR.T_UPSERT/f1.avro"));
        assertEquals(List.of("1|new"), rows("SELECT ID, NAME FROM T_UPSERT"));
    }

    @Test
    void aTruncatedSourceTruncatesTheTargetAfterTheMerge() throws Exception {
        table("T_TRUNC");
        sql("INSERT INTO T_TRUNC VALUES (1, 'x')");
        dataFile("HR.T_TRUNC/f1.avro", FIELDS, new String[] {"I", "1", "2", "y", null});
        handler = handler(h -> { });
        // The target starts with (1, x), and the file inserts (2, y). An empty result shows the
        // truncate ran after the merge; truncating first would have left 2|y.
        assertEquals(OK, Host.run(handler, upstream(OCI_CHAIN, "HR.T_TRUNC/f1.avro", true, true), new EventState()));
        assertEquals(List.of(), rows("SELECT * FROM T_TRUNC"));
    }

    @Test
    void generateSQLWritesTheStatementsToAFileAndLeavesTheTarget() throws Exception {
        table("T_GEN");
        dataFile("HR.T_GEN/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null});
        Path dir = folder.resolve("sql");
        handler = handler(h -> {
            h.setGenerateSQL(true);
            h.setGenerateSQLDir(dir.toString());
        });
        assertEquals(OK, load(handler, "HR.T_GEN/f1.avro"));
        // Writing SQL must not touch the target, so T_GEN stays empty.
        assertEquals(List.of(), rows("SELECT * FROM T_GEN"));
        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        // One file, named from the quoted schema and table, an underscore, digits and .sql.
        assertTrue(files[0].getName().matches("\"HR\"\\.\"T_GEN\"_\\d+\\.sql"), files[0].getName());
        String text = Files.readString(files[0].toPath());
        assertTrue(text.contains("DBMS_CLOUD.CREATE_EXTERNAL_TABLE"), text);
        assertTrue(text.contains("MERGE /*+ APPEND */ INTO \"HR\".\"T_GEN\""), text);
        // The object URL is built from the chain's region r, namespace n and bucket b, followed by
        // the object name.
        assertTrue(text.contains("'https://objectstorage.r.oraclecloud.com/n/n/b/b/o/HR.T_GEN/f1.avro'"), text);
        assertTrue(text.endsWith("commit;"), text);
    }

    @Test
    void aMetadataChangeRecreatesTheStagingTable() throws Exception {
        table("T_META");
        dataFile("HR.T_META/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null});
        handler = handler(h -> h.setAggregateStagingTableRows(false));
        assertEquals(OK, load(handler, "HR.T_META/f1.avro"));
        // The table gains a column between loads, and the second file carries it as an extra Avro
        // field.
        sql("ALTER TABLE T_META ADD COLUMN NOTE VARCHAR2(20)");
        dataFile("HR.T_META/f2.avro", FIELDS + ",NOTE", new String[] {"I", "2", "2", "b", null, "new column"});
        assertEquals(OK, load(handler, "HR.T_META/f2.avro"));
        // Row 1 was loaded before NOTE existed, so it reads "null".
        assertEquals(List.of("1|a|null", "2|b|new column"), rows("SELECT ID, NAME, NOTE FROM T_META ORDER BY ID"));
    }

    @Test
    void largeLobsOfAnS3FileAreAppliedFromTheLobFolder() throws Exception {
        sql("CREATE TABLE T_LOB (ID NUMBER(10) PRIMARY KEY, DOC CLOB)");
        // The main file leaves DOC null; the document comes from the LOB file below.
        dataFile("HR.T_LOB/T_LOB_f1.avro", "optype,position,ID,DOC", new String[] {"I", "1", "1", null});
        // Relative to the working directory, and named after the data file without ".avro".
        File lobDir = new File("dirout/T_LOB_f1");
        avro(new File(lobDir, "HR.T_LOB/DOC/1.avro"), "DOC,ID", new String[] {"a large document", "1"});
        handler = handler(h -> h.setAggregateStagingTableRows(false));
        // An S3 chain, not oci, is the case this LOB folder path serves.
        assertEquals(OK, Host.run(handler, upstream(chain("s3"), "HR.T_LOB/T_LOB_f1.avro", true, false), new EventState()));
        assertEquals(List.of("1|a large document"), rows("SELECT ID, DOC FROM T_LOB"));
        // The LOB folder must be removed once its document is applied.
        assertFalse(lobDir.exists());
    }

    @Test
    void aFileWithARowThatDoesNotConvertReportsTheCopyLoadErrors() throws Exception {
        table("T_BADCOPY");
        // "abc" cannot become NUMBER(10), so the copy-based staging load must fail.
        dataFile("HR.T_BADCOPY/f1.avro", FIELDS, new String[] {"I", "1", "abc", "a", null});
        handler = handler(h -> h.setUseExternalTableForStaging(false));
        String log = log(() -> assertEquals(ABEND, load(handler, "HR.T_BADCOPY/f1.avro")));
        // The log must show the failed status, the start of the log-table dump and the rejected
        // row containing abc.
        assertTrue(log.contains("STATUS = [FAILED]"), log);
        assertTrue(log.contains("Log file table dump START"), log);
        assertTrue(log.matches("(?s).*RECORD = \\[error processing row: .*abc.*"), log);
    }

    @Test
    void aFileWithARowThatDoesNotConvertReportsTheValidationLog() throws Exception {
        table("T_BADEXT");
        Path file = folder.resolve("b/HR.T_BADEXT/f1.csv");
        Files.createDirectories(file.getParent());
        // A raw pipe-separated line with the same bad ID, loaded through the default external
        // table.
        Files.writeString(file, "I|1|abc|a|\n");
        handler = handler(h -> h.setAggregateStagingTableRows(false));
        String log = log(() -> assertEquals(ABEND, load(handler, "HR.T_BADEXT/f1.csv")));
        // The validation log table is named VALIDATE$ plus digits plus _LOG, and its dump shows
        // the rejected line.
        assertTrue(log.matches("(?s).*LOGFILE_TABLE = \\[VALIDATE\\$\\d+_LOG].*"), log);
        assertTrue(log.matches("(?s).*Log file table dump START.*RECORD = \\[error processing row: I\\|1\\|abc.*"), log);
    }

    @Test
    void destroyDropsTheStagingTablesWhenConfigured() throws Exception {
        table("T_DROP");
        dataFile("HR.T_DROP/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null});
        handler = handler(h -> h.setDropStagingTablesOnShutdown(true));
        assertEquals(OK, load(handler, "HR.T_DROP/f1.avro"));
        String count = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '_STAGE_T_DROP'";
        assertEquals(List.of("1"), rows(count));
        // The staging table exists after the load, and destroy must drop it.
        handler.destroy();
        // Cleared so that the @AfterEach method does not destroy the handler a second time.
        handler = null;
        assertEquals(List.of("0"), rows(count));
    }

    @Test
    void tablesBeyondMaxConnectionsShareAPooledClient() throws Exception {
        table("T_POOL1");
        table("T_POOL2");
        dataFile("HR.T_POOL1/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null});
        dataFile("HR.T_POOL2/f1.avro", FIELDS, new String[] {"I", "1", "2", "b", null});
        dataFile("HR.T_POOL1/f2.avro", FIELDS, new String[] {"I", "2", "3", "c", null});
        // With one connection, T_POOL2's load goes past the limit and must share a pooled client.
        // T_POOL1 then loads again without a metadata change.
        handler = handler(h -> h.setMaxConnections(1));
        assertEquals(OK, load(handler, "HR.T_POOL1/f1.avro"));
        assertEquals(OK, load(handler, "HR.T_POOL2/f1.avro"));
        assertEquals(OK, Host.run(handler, upstream(OCI_CHAIN, "HR.T_POOL1/f2.avro", false, false), new EventState()));
        // Each table must hold only its own rows despite sharing a client.
        assertEquals(List.of("1|a", "3|c"), rows("SELECT ID, NAME FROM T_POOL1 ORDER BY ID"));
        assertEquals(List.of("2|b"), rows("SELECT ID, NAME FROM T_POOL2"));
    }

    @Test
    void mergeSetsTheStagedRowCountAndGathersTheTargetStatsWhenConfigured() throws Exception {
        table("T_STATS");
        dataFile("HR.T_STATS/f1.avro", FIELDS, new String[] {"I", "1", "1", "a", null});
        handler = handler(h -> h.setGatherTableStats(true));
        assertEquals(OK, load(handler, "HR.T_STATS/f1.avro"));
        // The staging table's row count is set to the single staged row, and the target gets an
        // entry of its own. ORDER BY 1 puts T_STATS first, because 'T' sorts before '_'.
        assertEquals(List.of("T_STATS|0", "_STAGE_T_STATS|1"),
                rows("SELECT TABLE_NAME, NUM_ROWS FROM SYS.USER_TAB_STATISTICS WHERE TABLE_NAME LIKE '%T_STATS' ORDER BY 1"));
    }
}
