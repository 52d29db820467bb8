/*
 * Auto-configures and checks the properties of a replication pipeline whose gg.target is adw. The
 * pipeline is a filewriter handler that nests an oci event handler, which in turn nests an adw
 * event handler. validateHandlerConfiguration first forces the fixed names of that chain, then
 * walks the handler type, its eventHandler and that handler's own eventHandler. Only when all
 * three types match does it fill defaults and enforce required values for the file writer, its
 * Avro formatter, both event handlers and a JDBC metadata provider. validateGeneralConfiguration
 * separately fixes global formatting and aggregation settings on a DataSourceConfig, and flags
 * read once from JVM system properties switch behaviour in both paths.
 */
package oracle.goldengate.eventhandler.adw;

import java.util.Properties;

import oracle.goldengate.datasource.ConfigurationValidator;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.conf.PropertyOption.Prop;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most steps follow one pattern: read a property, and if it is null or empty, write the default
 * and log it. If a value is present but differs from the one accepted value, throw
 * ConfigException. Some steps only fill defaults and keep any existing value, and one step only
 * requires values to be present.
 */
public class AutonomousDataWareHouseConfigurationValidator
        implements ConfigurationValidator {
    private static final Logger logger = LoggerFactory
            .getLogger(AutonomousDataWareHouseConfigurationValidator.class);

    /**
     * Read once at class load from -Dcompressed.update, so it defaults to true when absent, and
     * any value but a case-insensitive true gives false. When true, operation aggregation is
     * forced on, staging-row aggregation is set off and the formatter adds a field mask or
     * missing-field flags. When false, abend-on-missing-columns is defaulted instead.
     */
    public static final boolean compressedUpdate = Boolean.parseBoolean(System.getProperty("compressed.update", "true"));
    /**
     * Only read when compressedUpdate is true: true selects the formatter property
     * includeFieldMask, false selects includeIsMissingFields. Parsed the same way, so
     * -Dmissing.field.mask=yes gives false.
     */
    public static final boolean missingFieldMask = Boolean.parseBoolean(System.getProperty("missing.field.mask", "true"));
    /**
     * Parsed from -Dsql.append.hint with the same absent-means-true default and case-insensitive
     * rule as the two flags above.
     */
    public static final boolean sqlAppendHint = Boolean.parseBoolean(System.getProperty("sql.append.hint", "true"));

    /**
     * Runs per handler key. If gg.target is not exactly adw (case-sensitive, null included),
     * nothing happens. Otherwise it first forces the fixed chain, which can throw even when this
     * key belongs to an unrelated handler. It then descends three levels: the handler type must be
     * filewriter, its eventHandler's type oci, and that handler's nested eventHandler's type adw.
     * Any null, empty or different value stops silently. Example: key adw with eventHandler oci
     * whose eventHandler is adw reaches the configuration calls with eventHandlerInFW = oci and
     * eventHandlerInOCIEventHandler = adw.
     */
    public void validateHandlerConfiguration(String key,
                                             Properties allProperties) {
        logger.debug("This ADW Validator is invoked.");                                         
        String target = allProperties.getProperty("gg.target");
        // First check between filewriter and adw
        if (target != null && target.equals("adw")) {
            // Logged before the chain is forced, so the message appears even when the next call
            // throws.
            logger.info("Auto configuration has detected replication target [{}].", target);
            // Configure all components - either set required or error
            autoConfigureTargetComponents(allProperties);
            // Get the handler type - has to be filewriter
            String handlerType = getHandlerProperty(allProperties, key,
                    "type", true);
            // Matching is case-sensitive: a type of FileWriter stops here without configuring
            // anything.
            if (handlerType == null || handlerType.isEmpty() || !handlerType.equals("filewriter")) {
                // Do nothing as we are not concerned
            } else {
            // Scan the filewriter handlers to get the OCI event handler for this target
                String eventHandlerInFW = getHandlerProperty(allProperties, key,
                    "eventHandler", true);
                    // This has to be OCI Object Storage GRP EH
                if (eventHandlerInFW == null) {
                   // Do nothing as we are not concerned
                } else {
                    // Check the type of the event handler nested in the filewriter
                    String ehType = getEventHandlerProperty(allProperties, eventHandlerInFW, "type", true);
                    // eventHandlerInFW is a handler name, so its type is read from the event
                    // handler namespace under that name and must be exactly oci.
                    if (ehType == null || ehType.isEmpty() || !ehType.equals("oci")) {
                        // Do nothing as we are not concerned
                    } else {
                        // Get nested GRP target event handler
                        String eventHandlerInOCIEventHandler = getEventHandlerProperty(allProperties, eventHandlerInFW, "eventHandler", true);
                        // An oci handler with no nested eventHandler leaves the configuration
                        // untouched.
                        if (eventHandlerInOCIEventHandler == null) {
                           // Do nothing as we are not concerned
                        } else {
                            // ehType is reused for the innermost handler, whose type must be
                            // exactly adw for configuration to proceed.
                            ehType = getEventHandlerProperty(allProperties, eventHandlerInOCIEventHandler, "type", true);
                            if (ehType == null || ehType.isEmpty() || !ehType.equals("adw")) {
                                // Do nothing as we are not concerned
                            } else {
                                // Order matters. The file writer and formatter work on the handler
                                // key, and the OCI step works on the middle handler name. The ADW
                                // step requires connectionURL, UserName and Password to be
                                // non-empty before autoConfigureJDBCMDP reads those same three
                                // values for the metadata provider.
                                logger.debug("Auto configuring File Writer handler for ADW target.");
                        // Start the configuration here after all the checks
                                autoConfigureFileWriterHandler(key, allProperties);
                                autoConfigureAvroFormatter(key, allProperties);
                                autoConfigureOCIEventHandler(eventHandlerInFW, allProperties);
                                autoConfigureADWEventHandler(eventHandlerInOCIEventHandler, allProperties);
                                // Passes the innermost handler name, because the JDBC connection
                                // details are read from the ADW event handler.
                                autoConfigureJDBCMDP(eventHandlerInOCIEventHandler, allProperties);
                            }
                        }    
                    }
                }
            }
        } 
    }

    /**
     * Adjusts global settings only when gg.target equals adw. It takes one of two branches
     * depending on compressedUpdate. It then enforces three formatting properties that must be
     * absent or exactly equal to one string: absent ones are set and logged, and any other value
     * throws ConfigException. Example: gg.format.timestamp = yyyy-MM-dd HH:mm:ss.SSS is rejected,
     * because the test is a plain string match, not an equivalence of patterns.
     */
    public void validateGeneralConfiguration(DataSourceConfig dataSourceConfig) {
        // Calling equals on the constant means a null gg.target returns here instead of throwing.
        if (!"adw".equals(dataSourceConfig.getPropertyUsingStringKey("gg.target"))) {
            // Not our target
            return;
        }

        String str = "";
        // With compressed updates off, missing column values are handled by abending rather than
        // by aggregation.
        if (!compressedUpdate)
        {
            // Abend on missing columns by default and warn if it is disabled
            str = dataSourceConfig.getPropertyUsingStringKey("gg.abend.on.missing.columns");
            // Starts at true so that an absent property agrees with the value written for it
            // below.
            boolean booleanVal = true;
            // Only an absent property is defaulted to true. An existing value is kept, and if it
            // parses to false only a warning is logged.
            if (str == null) {
                dataSourceConfig.setProperty("gg.abend.on.missing.columns", "true");
                logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.abend.on.missing.columns", "true");
            } else {
                try {
                    // Boolean.parseBoolean treats anything other than a case-insensitive true as
                    // false, so a typo such as tru produces the warning.
                    booleanVal = Boolean.parseBoolean(str);
                    if (!booleanVal) {
                        logger.warn("The property [gg.abend.on.missing.columns] is not set to [true]. If GoldenGate extract trail is configured to write compressed updates, this can lead to target columns set to null when column values are not available in the trail file.");
                    }
                } catch (Exception e) {
                    throw new ConfigException("Invalid value for configuration: [gg.abend.on.missing.columns].", e);
                }
            }
        }
        else
        {
            // We need to set aggregation on and set the cache settings to large values if not set
            dataSourceConfig.setProperty("gg.aggregate.operations", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.aggregate.operations", "true");
            // Set aggregation behavior
            str = dataSourceConfig.getPropertyUsingStringKey("gg.aggregate.operations.lrucache.limit");
            // gg.aggregate.operations above was written whatever its prior value. The cache limit
            // and flush interval are filled in only when absent, so a user value such as 500000 is
            // kept.
            if (str == null) {
                dataSourceConfig.setProperty("gg.aggregate.operations.lrucache.limit", "10000000");
                logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.aggregate.operations.lrucache.limit", "10000000");
            }
            // Absent only gets the default 30000, and any present string is accepted without
            // parsing.
            str = dataSourceConfig.getPropertyUsingStringKey("gg.aggregate.operations.flush.interval");
            if (str == null) {
                dataSourceConfig.setProperty("gg.aggregate.operations.flush.interval", "30000");
                logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.aggregate.operations.flush.interval", "30000");
            }
        }
        // We need to set gg.format.timestamp property to yyyy-MM-dd HH:mm:ss.SSSSSSSSS if not set. If set must be exactly this
        str = dataSourceConfig.getPropertyUsingStringKey("gg.format.timestamp");
        // Absent means the nine-fraction-digit pattern is written. Present must be that exact
        // string, since the check is a case-sensitive equals.
        if (str == null) {
            String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS";
            dataSourceConfig.setProperty("gg.format.timestamp", timestampFormat);
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.format.timestamp", timestampFormat);
        } else if (!str.equals("yyyy-MM-dd HH:mm:ss.SSSSSSSSS")) {
            throw new ConfigException("The property [gg.format.timestamp] must be set to [yyyy-MM-dd HH:mm:ss.SSSSSSSSS]");
        }
        // We need to set gg.format.timestampWithTimeZone to yyyy-MM-dd HH:mm:ss.SSSSSSSSSXXX if not set. If set must be exactly this
        str = dataSourceConfig.getPropertyUsingStringKey("gg.format.timestampWithTimeZone");
        // Same rule, with XXX adding an ISO offset such as +05:30 or Z to the same nine-digit
        // pattern.
        if (str == null) {
            String timestampTzFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSSXXX";
            dataSourceConfig.setProperty("gg.format.timestampWithTimeZone", timestampTzFormat);
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.format.timestampWithTimeZone", timestampTzFormat);
        } else if (!str.equals("yyyy-MM-dd HH:mm:ss.SSSSSSSSSXXX")) {
            throw new ConfigException("The property [gg.format.timestampWithTimeZone] must be set to [yyyy-MM-dd HH:mm:ss.SSSSSSSSSXXX]");
        }
        // We need to set gg.passthrough.datetime to true if not set. If set must be exactly true for handler 
        str = dataSourceConfig.getPropertyUsingStringKey("gg.passthrough.datetime");
        // Only the lowercase string true is accepted; TRUE throws even though Boolean.parseBoolean
        // would treat it as true.
        if (str == null) {
            dataSourceConfig.setProperty("gg.passthrough.datetime", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.passthrough.datetime", "true");
        } else if (!str.equals("true")) {
            throw new ConfigException("The property [gg.passthrough.datetime] must be set to [true]");
        }
    }

    /**
     * Forces the fixed handler chain. The handler list must be the single name adw, that handler
     * must be a filewriter whose eventHandler is oci, the oci event handler's type must be oci
     * with eventHandler adw, and the adw event handler's type must be adw. Each absent property is
     * set to its required value and the local copy updated so the equality check after it passes.
     * Any other value throws, and checks run in chain order, so the first mismatch stops before
     * later properties are touched.
     */
    private void autoConfigureTargetComponents(
            Properties allProperties) {
        //Check if gg.handlerlist exists
        String handlerlist = allProperties.getProperty("gg.handlerlist");
        if (handlerlist == null) {
            setProperty(allProperties, "gg.handlerlist", "adw");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.handlerlist", "adw");
            handlerlist = "adw";
        } 
        // The comparison is exact, so a list such as adw,hdfs that names adw alongside another
        // handler is rejected. The message reports the required value, not the one found.
        if (!handlerlist.equals("adw")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.handlerlist", "adw");
            throw new ConfigException(err);

        } 
        //check property "gg.handler.adw.type"
        String fwName = allProperties.getProperty("gg.handler.adw.type");
        if (fwName == null) {
            setProperty(allProperties, "gg.handler.adw.type", "filewriter");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.handler.adw.type", "filewriter");
            fwName = "filewriter";
        } 
        if (!fwName.equals("filewriter")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.handler.adw.type", "filewriter");
            throw new ConfigException(err);

        }
        //check property "gg.handler.adw.eventHandler"
        String ociName = allProperties.getProperty("gg.handler.adw.eventHandler");
        // The name oci fixed here is what makes the following gg.eventhandler.oci.* checks apply
        // to the handler actually nested in the file writer.
        if (ociName == null) {
            setProperty(allProperties, "gg.handler.adw.eventHandler", "oci");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.handler.adw.eventHandler", "oci");
            ociName = "oci";
        } 
        if (!ociName.equals("oci")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.handler.adw.eventHandler", "oci");
            throw new ConfigException(err);

        }
        //check property "gg.eventhandler.oci.type"
        String ociType = allProperties.getProperty("gg.eventhandler.oci.type");
        if (ociType == null) {
            setProperty(allProperties, "gg.eventhandler.oci.type", "oci");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.eventhandler.oci.type", "oci");
            ociType = "oci";
        } 
        if (!ociType.equals("oci")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.eventhandler.oci.type", "oci");
            throw new ConfigException(err);

        }
        //check property "gg.eventhandler.oci.eventHandler"
        String adwName = allProperties.getProperty("gg.eventhandler.oci.eventHandler");
        // Same linkage one level deeper: the name adw ties the oci handler to the
        // gg.eventhandler.adw.type check that follows.
        if (adwName == null) {
            setProperty(allProperties, "gg.eventhandler.oci.eventHandler", "adw");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.eventhandler.oci.eventHandler", "adw");
            adwName = "adw";
        } 
        if (!adwName.equals("adw")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.eventhandler.oci.eventHandler", "adw");
            throw new ConfigException(err);

        }
        //check property "gg.eventhandler.adw.type"
        String adwType = allProperties.getProperty("gg.eventhandler.adw.type");
        if (adwType == null) {
            setProperty(allProperties, "gg.eventhandler.adw.type", "adw");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.eventhandler.adw.type", "adw");
            adwType = "adw";
        } 
        if (!adwType.equals("adw")) {
            String err = String
                    .format("Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].", "gg.target",
                   "adw",      "gg.eventhandler.adw.type", "adw");
            throw new ConfigException(err);

        }
    }
    
    /**
     * Sets up the metadata provider, but only when no provider type is configured and its
     * autoConfigure flag is not false. It copies connectionURL, UserName and Password from the
     * nested ADW event handler and fixes the type to jdbc and the driver to the Oracle JDBC driver
     * class. It then builds and initializes a DsMDP from the updated properties. Example: with a
     * provider type already set to avro, it returns at once and leaves that provider alone.
     */
    private void autoConfigureJDBCMDP(String eventHandlerKey,
                                      Properties allProperties) {
        // Check if we need to auto configure MDP
        boolean autoConfigure = false;
        String mdpType = getPropertyCaseInsensitive(allProperties,
                Prop.MDP_KEY_PREFIX + "type");
        // Any configured provider type, whatever its value, means the existing provider is kept.
        if (mdpType == null) {
            // There is no MDP property defined, we can go ahead
            String isAutoConfigure = getPropertyCaseInsensitive(allProperties,
                    Prop.MDP_KEY_PREFIX + "autoConfigure");
            // Only an explicit false, in any case, opts out; an absent flag or any other value
            // such as no allows auto-configuration.
            if ((isAutoConfigure != null && isAutoConfigure
                    .equalsIgnoreCase("false"))) {
                logger.debug("No auto configure since MDP does not allow it..");
                return;
            }
            logger.debug("Auto configure since there's no MDP instance.");
            autoConfigure = true;
        }
        if (!autoConfigure)
            return;
        // Autoconfigure the MDP
        logger.debug("Auto configuring JDBC metadata provider");
        // On the call path from validateHandlerConfiguration, autoConfigureADWEventHandler has
        // already required these three values to be non-empty.
        String connectionUrl = getEventHandlerProperty(allProperties,
                eventHandlerKey, "connectionURL", false);

        String userName = getEventHandlerProperty(allProperties,
                eventHandlerKey, "UserName", false);

        String password = getEventHandlerProperty(allProperties,
                eventHandlerKey, "Password", false);
        
        setProperty(allProperties,
                Prop.MDP_KEY_PREFIX + "type",
                DsMDP.MDP.jdbc.name());
        logger.info("Auto configuration has set the property [{}] to the value [{}].",  Prop.MDP_KEY_PREFIX + "type", DsMDP.MDP.jdbc.name());

        setProperty(allProperties,
                Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);
        logger.info("Auto configuration has set the property [{}] to the value [{}].",  Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);

        setProperty(allProperties,
                Prop.MDP_KEY_PREFIX + "driverClassName",
                "oracle.jdbc.driver.OracleDriver");
        logger.info("Auto configuration has set the property [{}] to the value [{}].",  Prop.MDP_KEY_PREFIX + "driverClassName", "oracle.jdbc.driver.OracleDriver");

        setProperty(allProperties,
                Prop.MDP_KEY_PREFIX + "userName", userName);
        logger.info("Auto configuration has set the property [{}] to the value [{}].",  Prop.MDP_KEY_PREFIX + "userName", userName);

        setProperty(allProperties,
                Prop.MDP_KEY_PREFIX + "password", password);
        // Only the key is logged for the password, whereas the URL and user name values are
        // written to the log.
        logger.info("Auto configuration has set the property [{}].",  Prop.MDP_KEY_PREFIX + "password");


        // Initialize the MDP
        TargetMetaDataStore.unsetMetaDataProvider();
        // DsMDP is constructed from allProperties, so it is created only after every provider key
        // above has been written.
        DsMDP mdp = new DsMDP(allProperties);
        mdp.initMDP();
    }

    /**
     * Fills two defaults on the OCI event handler named eventHandlerKey without enforcing any
     * value. When absent or empty, pathMappingTemplate becomes ${fullyQualifiedTableName} and
     * finalizeAction becomes delete. Example: key oci gives the prefix gg.eventhandler.oci. and
     * writes gg.eventhandler.oci.finalizeAction.
     */
    private void autoConfigureOCIEventHandler(String eventHandlerKey,
                                              Properties allProperties) {
        String ociEhPrefix = "gg.eventhandler." + eventHandlerKey + ".";
        // pathMappingTemplate
        String pathMappingTemplate = getEventHandlerProperty(allProperties,
                eventHandlerKey, "pathMappingTemplate", false);
        // An empty string counts as unset here, unlike the null-only checks in
        // validateGeneralConfiguration.
        if (pathMappingTemplate == null
                || pathMappingTemplate.isEmpty()) {
            setProperty(allProperties,
                    ociEhPrefix + "pathMappingTemplate", "${fullyQualifiedTableName}");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ociEhPrefix + "pathMappingTemplate", "${fullyQualifiedTableName}");
        }
        // finalizeAction
        String finalizeAction = getEventHandlerProperty(allProperties,
                eventHandlerKey, "finalizeAction", false);
        if (finalizeAction == null
                || finalizeAction.isEmpty()) {
            setProperty(allProperties,
                    ociEhPrefix + "finalizeAction", "delete");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ociEhPrefix + "finalizeAction", "delete");
        }
    }

    /**
     * Requires the ADW event handler's connectionURL, UserName and Password to be present and
     * non-empty, checked in that order. The ConfigException names the full key of the first one
     * missing, so for key adw an empty password reports gg.eventhandler.adw.Password. With
     * compressedUpdate on, it also sets aggregateStagingTableRows to false without reading the
     * current value.
     */
    private void autoConfigureADWEventHandler(String eventHandlerKey,
                                              Properties allProperties) {
        logger.debug("No parameters in ADW Event handler can be auto-configured.");                                          
        String adwEhPrefix = "gg.eventhandler." + eventHandlerKey + ".";
        String connectionURL = getEventHandlerProperty(allProperties, eventHandlerKey,
                                    "connectionURL", false);
        if (connectionURL == null || connectionURL.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.", adwEhPrefix + "connectionURL"));
        }
        String userName = getEventHandlerProperty(allProperties, eventHandlerKey,
                                    "UserName", false);
        if (userName == null || userName.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.", adwEhPrefix + "UserName"));
        }
        String password = getEventHandlerProperty(allProperties, eventHandlerKey,
                                    "Password", false);   
        if (password == null || password.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.", adwEhPrefix + "Password"));
        }
        // Paired with gg.aggregate.operations being forced on in validateGeneralConfiguration when
        // compressed updates are on.
        if (compressedUpdate) {
            setProperty(allProperties, adwEhPrefix + "aggregateStagingTableRows", "false");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  adwEhPrefix + "aggregateStagingTableRows", "false");
        }
    }

    /**
     * Enforces the Avro formatter settings of the handler. Four properties must be absent, empty
     * or exactly their required value, and absent ones are written under gg.handler.<key>.format.,
     * so key adw gets gg.handler.adw.format.pkUpdateHandling. With compressedUpdate on, one of
     * includeFieldMask or includeIsMissingFields is set to true, chosen by missingFieldMask.
     */
    private void autoConfigureAvroFormatter(String handlerKey,
                                            Properties allProperties) {
        String ngFormatterPrefix = "gg.handler." + handlerKey + ".format.";
        // pkUpdateHandling = delete-insert-increment-pos
        String pkUpdateHandling = getHandlerProperty(allProperties, handlerKey, "format.pkUpdateHandling", false);
        // Any other non-empty value throws, including the same words in different case.
        if (pkUpdateHandling == null || pkUpdateHandling.isEmpty()) {
            setProperty(allProperties, ngFormatterPrefix + "pkUpdateHandling", "delete-insert-increment-pos");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "pkUpdateHandling", "delete-insert-increment-pos");
        } else if (!pkUpdateHandling.equals("delete-insert-increment-pos")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", ngFormatterPrefix + "pkUpdateHandling", "delete-insert-increment-pos"));
        }
        // iso8601Format = false
        String iso8601Format = getHandlerProperty(allProperties, handlerKey, "format.iso8601Format", false);
        // Only the lowercase string false is accepted.
        if (iso8601Format == null || iso8601Format.isEmpty()) {
            setProperty(allProperties, ngFormatterPrefix + "iso8601Format", "false");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "iso8601Format", "false");
        } else if (!iso8601Format.equals("false")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", ngFormatterPrefix + "iso8601Format", "false"));
        }
        // mapLargeNumbersAsStrings  = true
        String mapLargeNumbersAsStrings = getHandlerProperty(allProperties, handlerKey, "format.mapLargeNumbersAsStrings", false);
        if (mapLargeNumbersAsStrings == null || mapLargeNumbersAsStrings.isEmpty()) {
            setProperty(allProperties, ngFormatterPrefix + "mapLargeNumbersAsStrings", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "mapLargeNumbersAsStrings", "true");
        } else if (!mapLargeNumbersAsStrings.equals("true")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", ngFormatterPrefix + "mapLargeNumbersAsStrings", "true"));
        }
        // metaColumnsTemplate  = ${optype},${position}
        String metaColumnsTemplate = getHandlerProperty(allProperties, handlerKey, "format.metaColumnsTemplate", false);
        // The template must match ${optype},${position} character for character, so a space after
        // the comma or a reversed order throws.
        if (metaColumnsTemplate == null || metaColumnsTemplate.isEmpty()) {
            setProperty(allProperties, ngFormatterPrefix + "metaColumnsTemplate", "${optype},${position}");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "metaColumnsTemplate", "${optype},${position}");
        } else if (!metaColumnsTemplate.equals("${optype},${position}")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", ngFormatterPrefix + "metaColumnsTemplate", "${optype},${position}"));
        }
        // Unlike the four checks above, these flags are written without reading any existing
        // value. With compressedUpdate off, neither is set.
        if (compressedUpdate)
        {
            // Set additional properties - if missing.field.mask = true or not property and if compressed.update=true
            if (missingFieldMask) {
                setProperty(allProperties, ngFormatterPrefix + "includeFieldMask", "true");
                logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "includeFieldMask", "true");
            }
            else {
                setProperty(allProperties, ngFormatterPrefix + "includeIsMissingFields", "true");
                logger.info("Auto configuration has set the property [{}] to the value [{}].",  ngFormatterPrefix + "includeIsMissingFields", "true");
            }
        }
    }


    /**
     * Fills defaults for the filewriter handler under gg.handler.<key>. and enforces the values
     * the rest of the chain needs. mode, includetokens, partitionByTable, rollOnShutdown and
     * format must be absent, empty or exactly op, false, true, true and avro_row_ocf. Paths, roll
     * intervals, maxFileSize, suffix, file name template, finalizeAction and handleLargeLob are
     * only defaulted, keeping any existing value. deferAvroFlush only warns.
     */
    private void autoConfigureFileWriterHandler(String handlerKey,
                                                Properties allProperties) {
        String handlerPrefix = "gg.handler." + handlerKey + ".";

        //Start with property "mode"
        String mode = getHandlerProperty(allProperties, handlerKey, "mode", false);
        // Example: for key adw with mode set to tx, the ConfigException names gg.handler.adw.mode.
        if (mode == null || mode.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "mode", "op");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "mode", "op");
        } else if (!mode.equals("op")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", handlerPrefix + "mode", "op"));
        }

        //Start with property "includetokens"
        String includetokens = getHandlerProperty(allProperties, handlerKey, "includetokens", false);
        if (includetokens == null || includetokens.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "includetokens", "false");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "includetokens", "false");
        } else if (!includetokens.equals("false")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", handlerPrefix + "includetokens", "false"));
        }

        //Start with property "partitionByTable"
        String partitionByTable = getHandlerProperty(allProperties, handlerKey, "partitionByTable", false);
        if (partitionByTable == null || partitionByTable.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "partitionByTable", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "partitionByTable", "true");
        } else if (!partitionByTable.equals("true")) {
            //fail since property has a value that is different from the default
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", handlerPrefix + "partitionByTable", "true"));
        }

        //next check pathMappingTemplate - not required - default is "./dirout"
        String pathMappingTemplate = getHandlerProperty(allProperties, handlerKey, "pathMappingTemplate", false);
        // Any existing path is accepted; only absence or an empty string triggers the default.
        if (pathMappingTemplate == null || pathMappingTemplate.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "pathMappingTemplate", "./dirout");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "pathMappingTemplate", "./dirout");
        }

        //next check stateFileDirectory - not required - default is "./dirsta"
        String stateFileDirectory = getHandlerProperty(allProperties, handlerKey, "stateFileDirectory", false);
        if (stateFileDirectory == null || stateFileDirectory.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "stateFileDirectory", "./dirsta");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "stateFileDirectory", "./dirsta");
        }

        //next check fileRollInterval - not required - default is "15m"
        String fileRollInterval = getHandlerProperty(allProperties, handlerKey, "fileRollInterval", false);
        // This and inactivityRollInterval are defaulted independently, so setting one still leaves
        // the other to default to 15m.
        if (fileRollInterval == null || fileRollInterval.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "fileRollInterval", "15m");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "fileRollInterval", "15m");
        }
        
        // Start with property maxFileSize (default 3G) - Propose to set to 3G
        String maxFileSize = getHandlerProperty(allProperties, handlerKey, "maxFileSize", false);
        if (maxFileSize == null || maxFileSize.isEmpty()) {
            // The default is the lowercase string 3g; an existing size string is kept as given,
            // without parsing.
            setProperty(allProperties, handlerPrefix + "maxFileSize", "3g");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "maxFileSize", "3g");
        }
  
        //next check inactivityRollInterval - not required - default is "15m"
        String inactivityRollInterval = getHandlerProperty(allProperties, handlerKey, "inactivityRollInterval", false);
        if (inactivityRollInterval == null || inactivityRollInterval.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "inactivityRollInterval", "15m");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "inactivityRollInterval", "15m");
        }

        //next check rollOnShutdown - not required - default is "true"
        String rollOnShutdown = getHandlerProperty(allProperties, handlerKey, "rollOnShutdown", false);
        if (rollOnShutdown == null || rollOnShutdown.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "rollOnShutdown", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "rollOnShutdown", "true");
        } else if (!rollOnShutdown.equals("true")) {
            //fail since property has a value that is different from the default
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", handlerPrefix + "rollOnShutdown", "true"));
        }

        //next check fileWriteActiveSuffix - not required - default is ".tmp"
        String fileWriteActiveSuffix = getHandlerProperty(allProperties, handlerKey, "fileWriteActiveSuffix", false);
        if (fileWriteActiveSuffix == null || fileWriteActiveSuffix.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "fileWriteActiveSuffix", ".tmp");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "fileWriteActiveSuffix", ".tmp");
        }

        //Start with property "fileNameMappingTemplate"
        String fileNameMappingTemplate = getHandlerProperty(allProperties, handlerKey, "fileNameMappingTemplate", false);
        // The default file name ends in .avro, consistent with the avro_row_ocf format enforced
        // next.
        if (fileNameMappingTemplate == null || fileNameMappingTemplate.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "fileNameMappingTemplate", "${fullyQualifiedTableName}_${currentTimestamp}.avro");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "fileNameMappingTemplate",  "${fullyQualifiedTableName}_${currentTimestamp}.avro");
        }
        //Start with property "format"
        String format = getHandlerProperty(allProperties, handlerKey, "format", false);
        // Only avro_row_ocf is accepted; any other existing format throws.
        if (format == null || format.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "format", "avro_row_ocf");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "format",  "avro_row_ocf");
        } else if (!format.equals("avro_row_ocf")) {
            throw new ConfigException(String.format("The property [%s] must be set to [%s]", handlerPrefix + "format", "avro_row_ocf"));
        }
        //Start with property "finalizeAction"
        String finalizeAction = getHandlerProperty(allProperties, handlerKey, "finalizeAction", false);
        // This is the file writer's own finalizeAction under gg.handler.<key>., separate from the
        // one autoConfigureOCIEventHandler fills on the OCI event handler.
        if (finalizeAction == null || finalizeAction.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "finalizeAction", "delete");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", handlerPrefix + "finalizeAction", "delete");
        }
        
        //Start with property "handleLargeLob"
        String handleLargeLob = getHandlerProperty(allProperties, handlerKey, "handleLargeLob", false);
        if (handleLargeLob == null || handleLargeLob.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "handleLargeLob", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  handlerPrefix + "handleLargeLob", "true");
        }

        //next check deferAvroFlush
        String deferAvroFlush = getHandlerProperty(allProperties, handlerKey, "deferAvroFlush", false);
        // The only property in this method where a mismatch is tolerated: a value such as false is
        // kept and logged as a warning instead of throwing.
        if (deferAvroFlush == null || deferAvroFlush.isEmpty()) {
            setProperty(allProperties, handlerPrefix + "deferAvroFlush", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",  handlerPrefix + "deferAvroFlush", "true");
        } else if (!deferAvroFlush.equals("true")) {
            logger.warn(String.format("The property [%s] is not set to the value [true]. The recommended setting is to set it to [true].", handlerPrefix + "deferAvroFlush"));
        }

    }

}
