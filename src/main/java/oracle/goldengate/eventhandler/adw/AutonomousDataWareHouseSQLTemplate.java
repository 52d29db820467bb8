/*
 * Holds SQL and PL/SQL text templates with ${NAME} placeholders for loading staged change data
 * into an Oracle Autonomous Data Warehouse target, shared through one eagerly built instance.
 * Getters hand out the raw text, and several pick among variants from boolean flags or a null
 * check; placeholder substitution and execution happen in the caller. The templates cover creating
 * a staging table from object-store files through DBMS_CLOUD copy or external tables, applying
 * staged rows to the target by MERGE or by separate update, delete and insert, managing
 * credentials and statistics, and reading column definitions from the data dictionary.
 */
package oracle.goldengate.eventhandler.adw;

import oracle.goldengate.datasource.apply.SQLTemplate;

public class AutonomousDataWareHouseSQLTemplate implements SQLTemplate {

    /**
     * Single shared instance created at class load; the private constructor below stops any other
     * instance from being built, so every caller reads the same template fields.
     */
    private static AutonomousDataWareHouseSQLTemplate ourInstance = new AutonomousDataWareHouseSQLTemplate();

    public static AutonomousDataWareHouseSQLTemplate getInstance() {
        return ourInstance;
    }

    private AutonomousDataWareHouseSQLTemplate() {
    }

    private String sqlStagingTableDDL = "CREATE TABLE ${STAGE} ${COLDEF}";

    /**
     * Matched target rows are updated only when UPDATE_CONDITION holds, and only those updated
     * rows are then removed if DELETE_CONDITION holds; unmatched stage rows are inserted only when
     * INSERT_CONDITION holds. APPEND_HINT sits directly between MERGE and INTO with no spaces, so
     * its substituted value must carry its own spacing, at minimum a single space.
     */
    private String sqlMerge = "MERGE${APPEND_HINT}INTO ${TARGET} TARGET\n" +
            "USING ${STAGE} STAGE\n" +
            "ON (${KEY_CONDITION})\n" +
            "WHEN MATCHED THEN UPDATE ${SET_CLAUSE} WHERE ${UPDATE_CONDITION}\n" +
            "DELETE WHERE (${DELETE_CONDITION})\n" +
            "WHEN NOT MATCHED THEN INSERT (${INSERT_COLS})\n" +
            "VALUES (${INSERT_VALUES})\n" +
            "WHERE (${INSERT_CONDITION})";

    /**
     * Filters the stage to rows whose "position" equals some key group's maximum. Example: key 1
     * at positions 5 and 9 and key 2 at position 7 give maxima {9, 7}, so the row at 5 is dropped.
     * This leaves one row per key only when position values are distinct across the whole stage.
     */
    private String sqlMergeWithStageAggregation = "MERGE${APPEND_HINT}INTO ${TARGET} TARGET\n" +
            "USING (SELECT * FROM ${STAGE} WHERE \"position\" IN (SELECT MAX(\"position\") FROM ${STAGE} GROUP BY ${KEYS})) STAGE\n" +
            "ON (${KEY_CONDITION})\n" +
            "WHEN MATCHED THEN UPDATE ${SET_CLAUSE} WHERE ${UPDATE_CONDITION}\n" +
            "DELETE WHERE (${DELETE_CONDITION})\n" +
            "WHEN NOT MATCHED THEN INSERT (${INSERT_COLS})\n" +
            "VALUES (${INSERT_VALUES})\n" +
            "WHERE (${INSERT_CONDITION})";

    /**
     * EXTERNAL MODIFY overrides the external table's file location for this one query, so the same
     * stage definition can read a new FILE_URI_LIST each time without being recreated.
     */
    private String sqlMergeWithExternalTable = "MERGE${APPEND_HINT}INTO ${TARGET} TARGET\n" +
            "USING (SELECT * FROM ${STAGE} EXTERNAL MODIFY (LOCATION (${FILE_URI_LIST}))) STAGE\n" +
            "ON (${KEY_CONDITION})\n" +
            "WHEN MATCHED THEN UPDATE ${SET_CLAUSE} WHERE ${UPDATE_CONDITION}\n" +
            "DELETE WHERE (${DELETE_CONDITION})\n" +
            "WHEN NOT MATCHED THEN INSERT (${INSERT_COLS})\n" +
            "VALUES (${INSERT_VALUES})\n" +
            "WHERE (${INSERT_CONDITION})";

    /**
     * FILE_URI_LIST appears twice, in the outer read and in the MAX subquery, and both occurrences
     * must receive the same value or the filter compares positions from different files.
     */
    private String sqlMergeWithStageAggregationAndExternalTable = "MERGE${APPEND_HINT}INTO ${TARGET} TARGET\n" +
            "USING (SELECT * FROM ${STAGE} EXTERNAL MODIFY (LOCATION (${FILE_URI_LIST})) WHERE \"position\" IN (SELECT MAX(\"position\") FROM ${STAGE} EXTERNAL MODIFY (LOCATION (${FILE_URI_LIST})) GROUP BY ${KEYS})) STAGE\n" +
            "ON (${KEY_CONDITION})\n" +
            "WHEN MATCHED THEN UPDATE ${SET_CLAUSE} WHERE ${UPDATE_CONDITION}\n" +
            "DELETE WHERE (${DELETE_CONDITION})\n" +
            "WHEN NOT MATCHED THEN INSERT (${INSERT_COLS})\n" +
            "VALUES (${INSERT_VALUES})\n" +
            "WHERE (${INSERT_CONDITION})";

    /**
     * Counts exactly the rows the aggregated external-table merge source would yield, using the
     * same position filter and the same doubled FILE_URI_LIST.
     */
    private String sqlStageRowCountByKeys = "SELECT count(*) FROM ${STAGE} EXTERNAL MODIFY (LOCATION (${FILE_URI_LIST})) WHERE \"position\" IN (SELECT MAX(\"position\") FROM ${STAGE} EXTERNAL MODIFY (LOCATION (${FILE_URI_LIST})) GROUP BY ${KEYS})";

    private String sqlUpdateTargetUsingStaged = "UPDATE ${TARGET} ${SET_CLAUSE} WHERE ${WHERECLAUSE}";

    private String sqlDeleteTargetUsingStaged = "DELETE FROM ${TARGET} WHERE ${WHERECLAUSE}";

    /**
     * The INSERT has no target column list, so COLUMNS must name stage columns in the target's
     * column order and count.
     */
    private String sqlInsertTargetUsingStaged = "INSERT INTO ${TARGET} SELECT ${COLUMNS} FROM ${STAGE} WHERE ${WHERECLAUSE}";

    /**
     * The added column's type is fixed at VARCHAR2(30) whatever COLUMN is.
     */
    private String sqlAlterStagingTableDDL = "ALTER TABLE ${STAGE} ADD COLUMN ${COLUMN} VARCHAR2(30)";

    /**
     * Builds a type string for each column of TABLENAME in the current schema, ordered by
     * COLUMN_ID; the first matching WHEN wins. Example: NUMBER with precision 10 and scale 2 gives
     * NUMBER(10,2); VARCHAR2 with char_length 20 and char_used 'C' gives VARCHAR2(20 Char);
     * nullable 'N' appends NOT NULL. TABLENAME sits inside quotes and is compared exactly, so it
     * must match the dictionary's stored case.
     */
    public final String SELECT_ORA_TABLE_DEF = "SELECT column_name, data_type||\n" +
            "case\n" +
            "when data_type not like 'INTERVAL %' and data_precision is not null and nvl(data_scale,0)>0 then '('||data_precision||','||data_scale||')'\n" +
            "when data_type not like 'INTERVAL %' and data_precision is not null and nvl(data_scale,0)=0 then '('||data_precision||')'\n" +
            "when data_type not like 'TIMESTAMP(%' and data_precision is null and data_scale is not null then '(*,'||data_scale||')'\n" +
            "when data_type = 'RAW' then '('||data_length||')'\n" +
            "when char_length>0 and data_type like 'N%CHAR%' then '('||char_length||')'\n" +
            "when char_length>0 then '('||char_length|| case char_used \n" +
            "                                                         when 'B' then ' Byte'\n" +
            "                                                         when 'C' then ' Char'\n" +
            "                                                         else null \n" +
            "                                           end||')'\n" +
            "end||decode(nullable, 'N', ' NOT NULL') as data_type\n" +
            "from user_tab_columns\n" +
            "where table_name = '${TABLENAME}' ORDER BY COLUMN_ID ASC";

    /**
     * Maps source types to load-friendly ones and drops NOT NULL: TIMESTAMP(...) and DATE become
     * VARCHAR2(50), RAW, LONG RAW and BFILE become BLOB, LONG and XMLTYPE become CLOB. NUMBER is
     * tested before the precision cases, so NUMBER(10,2) yields plain NUMBER, while FLOAT with
     * precision 126 keeps FLOAT(126).
     */
    public final String SELECT_ORA_TABLE_DEF_V2 = "SELECT column_name,\n" +
            "case\n" +
            "when data_type like 'INTERVAL %' then data_type\n" +
            "when data_type like 'TIMESTAMP(%' then 'VARCHAR2(50)'\n" +
            "when data_type = 'DATE' then 'VARCHAR2(50)'\n" +
            "when data_type = 'NUMBER' then data_type\n" +
            "when data_type = 'FLOAT' and data_precision is not null then data_type||'('||data_precision||')'\n" +
            "when data_type in ('RAW', 'LONG RAW', 'BFILE') then 'BLOB'\n" +
            "when data_type in ('LONG', 'XMLTYPE') then 'CLOB'\n" +
            "when data_precision is not null and nvl(data_scale,0)>0 then data_type||'('||data_precision||','||data_scale||')'\n" +
            "when data_precision is not null and nvl(data_scale,0)=0 then data_type||'('||data_precision||')'\n" +
            "when char_length>0 and data_type like 'N%CHAR%' then data_type||'('||char_length||')'\n" +
            "when char_length>0 then data_type||'('||char_length|| case char_used \n" +
            "                                                         when 'B' then ' Byte'\n" +
            "                                                         when 'C' then ' Char'\n" +
            "                                                         else null \n" +
            "                                           end||')'\n" +
            "else data_type \n" +
            "end as data_type\n" +
            "from user_tab_columns\n" +
            "where table_name = '${TABLENAME}' ORDER BY COLUMN_ID ASC";

    /**
     * The credential placeholder has no quotes around it, so the substituted value must already be
     * a quoted string literal.
     */
    private String sqlDropCredential = "BEGIN DBMS_CLOUD.drop_credential(${OBJ_STORE_CRED}); END;";

    /**
     * All three placeholders are unquoted, positional arguments, so each substitution must be a
     * complete literal in the procedure's parameter order.
     */
    private String sqlObjectStoreCredential = "BEGIN DBMS_CLOUD.create_credential (\n" +
            "${OBJ_STORE_CRED},\n" +
            "${OBJ_STORE_USER},\n" +
            "${OBJ_STORE_PASSWORD}\n" +
            "); END;";

    /**
     * Values here go inside existing single quotes, so raw text is substituted. FORMAT follows
     * named arguments, and PL/SQL allows no positional argument after a named one, so FORMAT must
     * itself be a named argument.
     */
    private String sqlS3COPY = "BEGIN DBMS_CLOUD.COPY_DATA (\n" +
            "table_name => '${STAGE}',\n" +
            "credential_name => '${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://s3-${REGION}.amazonaws.com/${BUCKET}/${OBJECT_DIR}/${OBJECT_FILENAME}' ,\n" +
            "${FORMAT}); END;";

    private String sqlS3ExternalTable = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "table_name => '${STAGE}',\n" +
            "credential_name => '${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://s3-${REGION}.amazonaws.com/${BUCKET}/${OBJECT_DIR}/${OBJECT_FILENAME}' ,\n" +
            "${FORMAT}); END;";

    private String sqlS3ExternalTableWithColumnList = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "table_name => '${STAGE}',\n" +
            "credential_name => '${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://s3-${REGION}.amazonaws.com/${BUCKET}/${OBJECT_DIR}/${OBJECT_FILENAME}' ,\n" +
            "column_list => '${COLUMN_LIST}',\n" +
            "${FORMAT}\n" +
            "); END;";

    /**
     * Unlike the S3 URL, which hard-codes '/', the directory and file name are joined by
     * PREFIX_SEPARATOR, so an empty separator with an empty OBJECT_DIR puts the file directly
     * under the bucket path.
     */
    private String sqlOCICOPY = "BEGIN DBMS_CLOUD.COPY_DATA (\n" +
            "table_name =>'${STAGE}',\n" +
            "credential_name =>'${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://objectstorage.${REGION}.oraclecloud.com/n/${NAMESPACE}/b/${BUCKET}/o/${OBJECT_DIR}${PREFIX_SEPARATOR}${OBJECT_FILENAME}',\n" +
            "${FORMAT}); END;";

    private String sqlOCIExternalTableWithColumnList = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "table_name =>'${STAGE}',\n" +
            "credential_name =>'${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://objectstorage.${REGION}.oraclecloud.com/n/${NAMESPACE}/b/${BUCKET}/o/${OBJECT_DIR}${PREFIX_SEPARATOR}${OBJECT_FILENAME}',\n" +
            "column_list => '${COLUMN_LIST}',\n" +
            "${FORMAT}\n" +
            "); END;";

    private String sqlOCIExternalTable = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "table_name =>'${STAGE}',\n" +
            "credential_name =>'${OBJ_STORE_CRED}',\n" +
            "file_uri_list => 'https://objectstorage.${REGION}.oraclecloud.com/n/${NAMESPACE}/b/${BUCKET}/o/${OBJECT_DIR}${PREFIX_SEPARATOR}${OBJECT_FILENAME}',\n" +
            "${FORMAT}\n" +
            "); END;";

    /**
     * Positional form: arguments must arrive as table, credential, file list, format, each already
     * quoted or built as an expression by the caller.
     */
    private String sqlStageCopy = "BEGIN DBMS_CLOUD.COPY_DATA (\n" +
            "${STAGE},\n" +
            "${OBJ_STORE_CRED},\n" +
            "${FILE_URI_LIST},\n" +
            "${FORMAT}\n" +
            "); END;";

    private String sqlStageExternalTable = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "${STAGE},\n" +
            "${OBJ_STORE_CRED},\n" +
            "${FILE_URI_LIST},\n" +
            "${FORMAT}\n" +
            "); END;";

    /**
     * Same positional rule as above, with the column list placed between the file list and the
     * format.
     */
    private String sqlStageExternalTableWithColumnList = "BEGIN DBMS_CLOUD.CREATE_EXTERNAL_TABLE (\n" +
            "${STAGE},\n" +
            "${OBJ_STORE_CRED},\n" +
            "${FILE_URI_LIST},\n" +
            "${COLUMN_LIST},\n" +
            "${FORMAT}\n" +
            "); END;";

    /**
     * The single ? is a JDBC bind parameter for the exact file URI list string.
     */
    public final String SELECT_USER_LOAD_OPERATIONS = "SELECT * FROM USER_LOAD_OPERATIONS WHERE TYPE = 'COPY' AND FILE_URI_LIST = ?";

    public final String SELECT_USER_LOAD_OPERATIONS_VALIDATE = "SELECT * FROM USER_LOAD_OPERATIONS WHERE TYPE = 'VALIDATE' AND OWNER_NAME = ? AND LOGFILE_TABLE = ?";

    /**
     * Materializes the same position-based filter as the aggregated merge into a separate table.
     */
    private String sqlAggregatedStagingTableDDL = "CREATE TABLE ${AGGREGATED_STAGE} AS SELECT * FROM ${STAGE} WHERE \"position\" IN (SELECT MAX(\"position\") FROM ${STAGE} GROUP BY ${KEYS})";

    private String sqlGatherStatsForTable = "BEGIN DBMS_STATS.GATHER_TABLE_STATS (\n" +
            "'${SCHEMA}',\n" +
            "'${TABLE}'\n" +
            "); END;";

    /**
     * NUMROWS is outside quotes and must be a numeric literal or expression.
     */
    private String sqlSetStatsForTable = "BEGIN DBMS_STATS.SET_TABLE_STATS (\n" +
            "OWNNAME => '${SCHEMA}',\n" +
            "TABNAME => '${TABLE}',\n" +
            "NUMROWS => ${NUMROWS}\n" +
            "); END;";

    /**
     * FILE_URI_LIST is wrapped in one quoted literal here, unlike the merge templates where the
     * caller supplies the quoting.
     */
    private String sqlAlterExternalTableLocation = "ALTER TABLE ${SCHEMA}.${STAGE} LOCATION ('${FILE_URI_LIST}')";

    @Override
    public String getSqlMergeTargetUsingStaged(Object... params) {
        // Both flags are unboxed by cast: fewer than two arguments throws
        // ArrayIndexOutOfBoundsException, a null throws NullPointerException and a non-Boolean
        // throws ClassCastException. The two flags select one of four merge templates.
        boolean useExternalTable = (boolean) params[0];
        boolean aggregateStage = (boolean) params[1];

        if (useExternalTable) {
            return (aggregateStage ? sqlMergeWithStageAggregationAndExternalTable : sqlMergeWithExternalTable);
        }
        else {
            return (aggregateStage ? sqlMergeWithStageAggregation : sqlMerge);
        }
    }

    public String getSqlAlterStagingTableDDL() {
        return sqlAlterStagingTableDDL;
    }

    @Override
    public String getSqlStaging(Object... params) {
        // The second flag is read only on the external-table path, so a one-argument call is valid
        // for the copy template.
        boolean useExternalTable = (boolean) params[0];

        if (useExternalTable) {
            boolean useColumnList = (boolean) params[1];
            return (useColumnList ? sqlStageExternalTableWithColumnList : sqlStageExternalTable);
        }
        else {
            return sqlStageCopy;
        }
    }

    /**
     * Returns the external-table template without a column list regardless of any flags.
     */
    public String getSqlExternalStagingTableWithoutColumnList() {
        return sqlStageExternalTable;
    }

    public String getSqlAggregatedStagingTableDDL() {
        return sqlAggregatedStagingTableDDL;
    }

    /**
     * Only nullness of columnList matters; its contents are never read, so an empty string still
     * selects the column-list variant.
     */
    public String getSqlS3COPY(boolean useExternalTable, String columnList) {
        if (useExternalTable) {
            if (columnList != null) {
                return sqlS3ExternalTableWithColumnList;
            }
            else {
                return sqlS3ExternalTable;
            }
        }
        else {
            return sqlS3COPY;
        }
    }

    /**
     * Same selection rule as the S3 getter, applied to the Object Storage URL templates.
     */
    public String getSqlOCICOPY(boolean useExternalTable, String columnList) {
        if (useExternalTable) {
            if (columnList != null) {
                return sqlOCIExternalTableWithColumnList;
            }
            else {
                return sqlOCIExternalTable;
            }
        }
        else {
            return sqlOCICOPY;
        }
    }

    public String getSqlStagingTableDDL() {
        return sqlStagingTableDDL;
    }

    public String getSqlDropCredential() {
        return sqlDropCredential;
    }

    public String getSqlObjectStoreCredential() {
        return sqlObjectStoreCredential;
    }

    public String getSqlInsertTargetUsingStaged() {
        return sqlInsertTargetUsingStaged;
    }

    public String getSqlUpdateTargetUsingStaged() {
        return sqlUpdateTargetUsingStaged;
    }

    public String getSqlDeleteTargetUsingStaged() {
        return sqlDeleteTargetUsingStaged;
    }

    /**
     * Reports MERGE as supported unconditionally.
     */
    public boolean isMergeSQLSupported() {
        return true;
    }

    /**
     * Ignores its arguments and always returns the external-table aggregated count query.
     */
    public String getSqlStageRowCountByKeys(Object... params) {
        return sqlStageRowCountByKeys;
    }

    public String getSqlGatherStatsForTable() {
        return sqlGatherStatsForTable;
    }

    public String getSqlSetStatsForTable() {
        return sqlSetStatsForTable;
    }

    public String getSqlAlterExternalTableLocation() {
        return sqlAlterExternalTableLocation;
    }
}
