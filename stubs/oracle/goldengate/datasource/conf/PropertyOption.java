// Stand-in for the replication host's property names; only the metadata provider prefix.
package oracle.goldengate.datasource.conf;

public class PropertyOption {
    public static class Prop {
        public static final String MDP_KEY_PREFIX = "gg.mdp.";
    }
}
