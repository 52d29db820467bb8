// Stand-in for the replication host's file writer finalize actions; only the one the handler accepts.
package oracle.goldengate.handler.filewriter;

public enum FWFinalizeAction {
    /**
     * This stub has only none; the host's file writer has other finalize actions too.
     */
    ACTION_NONE("none");

    private final String action;

    FWFinalizeAction(String action) {
        this.action = action;
    }

    public boolean compareAction(String action) {
        return this.action.equalsIgnoreCase(action);
    }
}
