// Stand-in for the object store that the warehouse loads from: the OCI and S3 URIs of a file map to
// <folder>/<bucket>/<object>, the folder named by the system property adw.stub.objectstore
// (./objectstore by default). Files are read as a DBMS_CLOUD format clause says: Avro container
// files (fields matched to columns by name, any case) or delimited text.
package oracle.jdbc.driver;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

public class ObjectStore {
    private static final Pattern OCI_URI = Pattern.compile("https://objectstorage\\.[^/]+/n/[^/]*/b/([^/]+)/o/(.+)");
    private static final Pattern S3_URI = Pattern.compile("https://s3-[^/]+\\.amazonaws\\.com/([^/]+)/(.+)");
    private static final Pattern FORMAT_OPTION = Pattern.compile("'(\\w+)'\\s+value\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    /** One row of a file: its values in column order, and the row as text for the load logs. */
    public static class Row {
        public final Object[] values;
        final String text;

        Row(Object[] values, String text) {
            this.values = values;
            this.text = text;
        }
    }

    public static File root() {
        return new File(System.getProperty("adw.stub.objectstore", "./objectstore"));
    }

    /**
     * Objects are read from files under root() rather than over HTTPS, and only the path-style
     * URIs matched above are recognised, so an S3 virtual-hosted URI (bucket in the host name),
     * which S3 itself accepts, is reported here as not found.
     */
    public static File file(String uri) throws SQLException {
        Matcher matcher = uri == null ? null : OCI_URI.matcher(uri);
        if (matcher == null || !matcher.matches()) {
            matcher = uri == null ? null : S3_URI.matcher(uri);
        }
        File file = matcher != null && matcher.matches() ? new File(new File(root(), matcher.group(1)), matcher.group(2)) : null;
        if (file == null || !file.isFile()) {
            throw new SQLException("ORA-20404: Object not found - " + uri, "99999", 20404);
        }
        return file;
    }

    /** The options of a format clause json_object('name' value 'v', ...), names in lower case. */
    public static Map<String, String> format(String clause) {
        Map<String, String> options = new HashMap<>();
        Matcher matcher = FORMAT_OPTION.matcher(clause == null ? "" : clause);
        while (matcher.find()) {
            options.put(matcher.group(1).toLowerCase(), matcher.group(2).replace("''", "'"));
        }
        return options;
    }

    static boolean isAvro(Map<String, String> format) {
        return "avro".equalsIgnoreCase(format.get("type"));
    }

    public static List<Row> read(String uri, Map<String, String> format, List<String> columns) throws SQLException {
        return read(file(uri), format, columns);
    }

    public static List<Row> read(File file, Map<String, String> format, List<String> columns) throws SQLException {
        List<Row> rows = new ArrayList<>();
        try {
            if (isAvro(format)) {
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>())) {
                    for (GenericRecord record : reader) {
                        Object[] values = new Object[columns.size()];
                        for (int i = 0; i < values.length; i++) {
                            Schema.Field field = field(record.getSchema(), columns.get(i));
                            values[i] = field == null ? null : value(record.get(field.pos()));
                        }
                        rows.add(new Row(values, record.toString()));
                    }
                }
                return rows;
            }
            // Only the delimiter and skipheaders options are applied; other DBMS_CLOUD format
            // options, such as quote, recorddelimiter or dateformat, are ignored, so each line is
            // one record, a quoted field keeps its quotes and a delimiter inside quotes still
            // splits the field.
            String delimiter = format.getOrDefault("delimiter", "|");
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (String line : lines.subList(Math.min(lines.size(), Integer.parseInt(format.getOrDefault("skipheaders", "0"))), lines.size())) {
                String[] fields = line.split(Pattern.quote(delimiter), -1);
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length && i < fields.length; i++) {
                    values[i] = fields[i].isEmpty() ? null : fields[i];
                }
                rows.add(new Row(values, line));
            }
            return rows;
        } catch (IOException | RuntimeException e) {
            throw new SQLException("ORA-20000: Cannot read file " + file + ": " + e.getMessage(), "99999", 20000, e);
        }
    }

    /** Column definitions taken from an Avro file's schema, for an external table without a column list. */
    public static String avroColumnList(String uri) throws SQLException {
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file(uri), new GenericDatumReader<>())) {
            List<String> columns = new ArrayList<>();
            for (Schema.Field field : reader.getSchema().getFields()) {
                Schema schema = field.schema();
                if (schema.getType() == Schema.Type.UNION) {
                    schema = schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).findFirst().orElse(schema);
                }
                switch (schema.getType()) {
                    case INT: case LONG: case FLOAT: case DOUBLE:
                        columns.add("\"" + field.name() + "\" NUMBER");
                        break;
                    case BYTES: case FIXED:
                        columns.add("\"" + field.name() + "\" BLOB");
                        break;
                    default:
                        columns.add("\"" + field.name() + "\" VARCHAR2(4000)");
                }
            }
            return String.join(", ", columns);
        } catch (IOException e) {
            throw new SQLException("ORA-20000: Cannot read the schema of " + uri + ": " + e.getMessage(), "99999", 20000, e);
        }
    }

    private static Schema.Field field(Schema schema, String column) {
        return schema.getFields().stream().filter(f -> f.name().equalsIgnoreCase(column)).findFirst().orElse(null);
    }

    private static Object value(Object value) {
        if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        return value instanceof CharSequence || value instanceof GenericRecord ? value.toString() : value;
    }
}
