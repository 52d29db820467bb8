// Stand-in for the replication host's part in running the handler, and no more: it loads the
// host's gg.* properties, runs the validator, starts the metadata provider, creates and configures
// the event handler, then hands it one data file after another as the upstream object store
// handler (type oci or s3) would, on files already in the object store folder.
//
// Usage: Host <properties file> [--truncated] <SCHEMA.TABLE>/<file> ...
// (--truncated marks the next file as written after a truncate of the source table)
package oracle.goldengate.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.eventhandler.adw.AutonomousDataWareHouseConfigurationValidator;
import oracle.goldengate.eventhandler.adw.AutonomousDataWareHouseEventHandler;
import oracle.goldengate.util.ConfigException;
import oracle.jdbc.driver.ObjectStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host {
    private static final Logger logger = LoggerFactory.getLogger(Host.class);

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Host <properties file> [--truncated] <SCHEMA.TABLE>/<file> ...");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        EventHandler handler = start(properties);
        Set<TableName> seen = new HashSet<>();
        boolean truncated = false;
        int exitCode = 0;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--truncated")) {
                truncated = true;
                continue;
            }
            TableName tableName = new TableName(args[i].substring(0, args[i].indexOf('/')));
            // The metadataChange flag is true only for the first file of each table named on this
            // command line, so, unlike the host, a later change to a table's definition is never
            // signalled.
            GGDataSource.Status status = run(handler, upstreamState(properties, args[i], seen.add(tableName), truncated), new EventState());
            truncated = false;
            System.out.println(args[i] + " " + status);
            if (status != GGDataSource.Status.OK) {
                exitCode = 1;
                break;
            }
        }
        handler.destroy();
        System.exit(exitCode);
    }

    /** Validates the configuration, starts the metadata provider and returns the initialized event handler. */
    public static EventHandler start(Properties properties) throws ReflectiveOperationException {
        AutonomousDataWareHouseConfigurationValidator validator = new AutonomousDataWareHouseConfigurationValidator();
        validator.validateGeneralConfiguration(new DataSourceConfig(properties));
        String handlerList = properties.getProperty("gg.handlerlist", properties.getProperty("gg.target", ""));
        for (String handler : handlerList.split(",")) {
            validator.validateHandlerConfiguration(handler.trim(), properties);
        }
        if (TargetMetaDataStore.getMetaDataProvider() == null && "jdbc".equals(properties.getProperty("gg.mdp.type"))) {
            new DsMDP(properties).initMDP();
        }
        String name = eventHandlerName(properties);
        String type = properties.getProperty("gg.eventhandler." + name + ".type");
        EventHandler handler = (EventHandler) ("adw".equals(type) ? AutonomousDataWareHouseEventHandler.class
                : Class.forName(type)).getConstructor().newInstance();
        String prefix = "gg.eventhandler." + name + ".";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && !key.equals(prefix + "type")) {
                setProperty(handler, key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        // The DsConfiguration is built here with no arguments, so it is given none of the loaded
        // properties as the host's configuration would be; the handler gets its gg.eventhandler
        // settings only through the setters called above.
        handler.init(new DsConfiguration());
        return handler;
    }

    /** Runs one file through the handler and its callbacks, as the host does. */
    public static GGDataSource.Status run(EventHandler handler, EventState upstreamState, EventState thisState) {
        GGDataSource.Status status;
        try {
            status = handler.execute(upstreamState, thisState);
        } catch (RuntimeException e) {
            logger.error("The event handler failed.", e);
            status = GGDataSource.Status.ABEND;
        }
        if (status == GGDataSource.Status.OK) {
            thisState.getProperties().setProperty("eh.success", "true");
            return handler.successCallback(upstreamState, thisState);
        }
        handler.failureCallback(upstreamState, thisState);
        return status;
    }

    /** The state that the upstream object store handler hands on for the file <SCHEMA.TABLE>/<file>. */
    public static EventState upstreamState(Properties properties, String objectName, boolean firstSight, boolean truncated) {
        String dir = objectName.substring(0, objectName.indexOf('/'));
        String fileName = objectName.substring(dir.length() + 1);
        String upstreamPrefix = "gg.eventhandler." + upstreamName(properties) + ".";
        String location = properties.getProperty(upstreamPrefix + "type");
        String bucket = properties.getProperty(upstreamPrefix + "bucket");
        String separator = properties.getProperty(upstreamPrefix + "prefixSeparator", "/");
        Properties state = new Properties();
        state.setProperty("fw.location", location);
        if ("oci".equals(location)) {
            state.setProperty("oci.bucket", bucket);
            state.setProperty("oci.region", properties.getProperty(upstreamPrefix + "region"));
            state.setProperty("oci.bucket.namespace", properties.getProperty(upstreamPrefix + "namespace"));
            state.setProperty("oci.object.prefix.separator", separator);
        } else {
            separator = "/";
            state.setProperty("s3.bucket", bucket);
            state.setProperty("aws.region", properties.getProperty(upstreamPrefix + "region"));
        }
        boolean avro = fileName.endsWith(".avro");
        state.setProperty("fw.datafiledir", dir);
        state.setProperty("fw.datafilename", fileName);
        state.setProperty("fw.format", avro ? "avro" : "delimitedtext");
        state.setProperty("fw.uuid", fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
        state.setProperty("fw.truncated", String.valueOf(truncated));
        TableName tableName = new TableName(dir);
        File file = new File(new File(ObjectStore.root(), bucket), dir + separator + fileName);
        String delimiter = properties.getProperty("gg.eventhandler." + eventHandlerName(properties) + ".delimiter", "|");
        try {
            List<String> optypes = new ArrayList<>();
            ObjectStore.read(file, avro ? Map.of("type", "avro") : Map.of("delimiter", delimiter), List.of("optype"))
                    .forEach(row -> optypes.add(String.valueOf(row.values[0])));
            return new EventState(tableName, TargetMetaDataStore.getMetaDataProvider().getTableMetaData(tableName), firstSight,
                    new EventState.OperationCountInfo(optypes.stream().filter("I"::equals).count(),
                            optypes.stream().filter("U"::equals).count(), optypes.stream().filter("D"::equals).count()), state);
        } catch (SQLException e) {
            throw new ConfigException("Cannot read data file " + file + " or the metadata of table " + tableName, e);
        }
    }

    /** The name of the upstream object store handler: the event handler of the file writer handler. */
    private static String upstreamName(Properties properties) {
        return properties.getProperty("gg.handler." + properties.getProperty("gg.handlerlist", "").split(",")[0].trim() + ".eventHandler");
    }

    /** The name of the event handler that follows the upstream object store handler. */
    private static String eventHandlerName(Properties properties) {
        return properties.getProperty("gg.eventhandler." + upstreamName(properties) + ".eventHandler");
    }

    /** Calls the handler's setter for a property, matching its name in any case. */
    private static void setProperty(EventHandler handler, String property, String value) throws ReflectiveOperationException {
        for (Method method : handler.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                try {
                    method.invoke(handler, type == boolean.class || type == Boolean.class ? (Object) Boolean.parseBoolean(value)
                            : type == int.class || type == Integer.class ? (Object) Integer.parseInt(value) : value);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw e;
                }
                return;
            }
        }
        logger.warn("The event handler has no property [{}].", property);
    }
}
