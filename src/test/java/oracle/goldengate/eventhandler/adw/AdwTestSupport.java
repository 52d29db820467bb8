/*
 * Shared fixture for the adw tests. setUp must run first: it saves the temporary folder, sets the
 * adw.stub.objectstore property to it, starts a JDBC metadata provider on URL and, when asked,
 * creates the credential. dataFile then writes Avro files under that folder's bucket "b", and sql
 * and rows each open their own connection with the HR login to prepare or read tables. handler
 * builds and initialises an event handler with the shared login and credential. load runs one file
 * of the oci chain through Host.run as the host would, and log captures standard error around an
 * action.
 */
package oracle.goldengate.eventhandler.adw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.host.Host;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

/** The warehouse and object store stand-ins in a temporary folder, and the host's chain over them. */
class AdwTestSupport {
    /**
     * One URL for the metadata provider, sql, rows and every handler, so all of them see the same
     * database.
     */
    static final String URL = "jdbc:oracle:thin:@test";
    /**
     * Created by setUp only when withCredential is true, yet set on every handler that handler()
     * builds.
     */
    static final String CREDENTIAL = "TEST_CRED";
    /** The upstream handler of an oci chain: bucket "b" of the object store folder. */
    static final Properties OCI_CHAIN = chain("oci");
    /**
     * Null until setUp runs, so calling dataFile before setUp fails with a NullPointerException.
     */
    static Path objectStore;

    /**
     * The handler list holds only adw, which forwards to event handler "up" of the given type;
     * "up" writes to bucket "b" in region "r" and namespace "n" and passes each file on to adw.
     * For example, chain("s3") gives an S3 upstream with the same bucket.
     */
    static Properties chain(String location) {
        Properties chain = new Properties();
        chain.setProperty("gg.handlerlist", "adw");
        chain.setProperty("gg.handler.adw.eventHandler", "up");
        chain.setProperty("gg.eventhandler.up.type", location);
        chain.setProperty("gg.eventhandler.up.bucket", "b");
        chain.setProperty("gg.eventhandler.up.region", "r");
        chain.setProperty("gg.eventhandler.up.namespace", "n");
        chain.setProperty("gg.eventhandler.up.eventHandler", "adw");
        return chain;
    }

    /** Points the stand-ins at the folder, starts the metadata provider and creates the credential. */
    static void setUp(Path folder, boolean withCredential) throws SQLException {
        System.setProperty("adw.stub.objectstore", folder.toString());
        // Saved for dataFile, which resolves every object name under this folder's "b" subfolder.
        objectStore = folder;
        Properties mdp = new Properties();
        mdp.setProperty("gg.mdp.type", "jdbc");
        mdp.setProperty("gg.mdp.connectionUrl", URL);
        mdp.setProperty("gg.mdp.driverClassName", "oracle.jdbc.driver.OracleDriver");
        mdp.setProperty("gg.mdp.userName", "HR");
        mdp.setProperty("gg.mdp.password", "pw");
        // The metadata provider uses the same URL and login as sql and rows.
        new DsMDP(mdp).initMDP();
        // GeneratedObjectStoreCredentialTest passes false so that no credential exists beforehand.
        if (withCredential) {
            sql("BEGIN DBMS_CLOUD.create_credential('" + CREDENTIAL + "', 'user', 'secret'); END;");
        }
    }

    /**
     * Runs the statements in order on one connection and one statement, and closes both
     * afterwards. The first failure throws, and the statements after it never run.
     */
    static void sql(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "HR", "pw");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Each row as its values joined by '|'. */
    static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, "HR", "pw");
             ResultSet rs = connection.createStatement().executeQuery(query)) {
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL comes back as a Java null, which String.join writes as "null". A
                    // row of 1, 'a' and NULL therefore reads "1|a|null".
                    values.add(rs.getString(i));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    /** An Avro file at the path, its fields nullable strings named as given, one row each. */
    static void avro(File file, String fields, String[]... rows) throws IOException {
        // The record schema is named "T". Splitting "optype,position,ID,NAME" on commas gives four
        // fields, and each one is an optional string, so it can hold null.
        SchemaBuilder.FieldAssembler<Schema> assembler = SchemaBuilder.record("T").fields();
        for (String field : fields.split(",")) {
            assembler = assembler.optionalString(field);
        }
        Schema schema = assembler.endRecord();
        // Creates nested folders such as HR.T_H before the write; the return value is ignored.
        file.getParentFile().mkdirs();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            // Writes the file header with the schema. Closing the writer at the end of the try
            // block flushes the appended records.
            writer.create(schema, file);
            for (String[] row : rows) {
                GenericRecord record = new GenericData.Record(schema);
                for (int i = 0; i < row.length; i++) {
                    // Values are placed by position, so row[i] fills the i-th name in fields. A
                    // row with fewer values leaves its trailing fields null.
                    record.put(i, row[i]);
                }
                writer.append(record);
            }
        }
    }

    /** An Avro data file of the object store, named &lt;SCHEMA.TABLE&gt;/&lt;file&gt;. */
    static void dataFile(String objectName, String fields, String[]... rows) throws IOException {
        // For example, "HR.T_H/f1.avro" becomes <folder>/b/HR.T_H/f1.avro.
        avro(objectStore.resolve("b").resolve(objectName).toFile(), fields, rows);
    }

    /**
     * The settings consumer runs after the defaults and before init. A test can therefore null or
     * change any default and see init refuse it; a ConfigException from init reaches the caller.
     */
    static AutonomousDataWareHouseEventHandler handler(Consumer<AutonomousDataWareHouseEventHandler> settings) {
        AutonomousDataWareHouseEventHandler handler = new AutonomousDataWareHouseEventHandler();
        handler.setConnectionURL(URL);
        handler.setUserName("HR");
        handler.setPassword("pw");
        handler.setObjectStoreCredential(CREDENTIAL);
        settings.accept(handler);
        handler.init(new DsConfiguration());
        return handler;
    }

    static EventState upstream(Properties chain, String objectName, boolean metadataChange, boolean truncated) {
        // The state arrives as if the upstream handler had just written objectName, carrying the
        // metadata-change and truncate flags given.
        return Host.upstreamState(chain, objectName, metadataChange, truncated);
    }

    /** Runs one file of an oci chain through the handler as the host does. */
    static GGDataSource.Status load(AutonomousDataWareHouseEventHandler handler, String objectName) {
        // Uses metadataChange true and truncated false with a fresh state for the handler itself.
        // Tests that need other flags call Host.run directly.
        return Host.run(handler, upstream(OCI_CHAIN, objectName, true, false), new EventState());
    }

    /** What the handler logs while the action runs. */
    static String log(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so everything written reaches the buffer. Only what goes to System.err
        // while the action runs is captured.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing assertion inside the action still gives back the
            // real stderr.
            System.setErr(err);
        }
        return out.toString();
    }
}
