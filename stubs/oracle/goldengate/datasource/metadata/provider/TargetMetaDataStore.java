// Stand-in for the replication host's holder of the target metadata provider.
package oracle.goldengate.datasource.metadata.provider;

public class TargetMetaDataStore {
    private static DsMDP metaDataProvider;

    public static void setMetaDataProvider(DsMDP provider) {
        metaDataProvider = provider;
    }

    public static DsMDP getMetaDataProvider() {
        return metaDataProvider;
    }

    public static void unsetMetaDataProvider() {
        metaDataProvider = null;
    }
}
