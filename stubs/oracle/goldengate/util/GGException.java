// Stand-in for the replication host's runtime error (not the host's own code).
package oracle.goldengate.util;

public class GGException extends RuntimeException {
    public GGException(String message) {
        super(message);
    }
}
