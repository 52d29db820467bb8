// Stand-in for the replication host's table name, built from "SCHEMA.TABLE".
package oracle.goldengate.datasource.meta;

public class TableName {
    private final String fullName;
    private final String schemaName;
    private final String shortName;

    public TableName(String fullName) {
        this.fullName = fullName;
        int dot = fullName.indexOf('.');
        this.schemaName = dot < 0 ? null : fullName.substring(0, dot);
        this.shortName = fullName.substring(dot + 1);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getOriginalName() {
        return fullName;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableName && ((TableName) o).fullName.equals(fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }
}
