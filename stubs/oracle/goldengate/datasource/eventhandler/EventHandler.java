// Stand-in for the replication host's event handler base class.
package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;

public abstract class EventHandler {
    /** Name of the next handler in the chain, or null. */
    protected String childEventHandler;

    public abstract GGDataSource.Status init(DsConfiguration conf);

    public abstract GGDataSource.Status execute(EventState upStreamState, EventState thisState);

    public abstract GGDataSource.Status successCallback(EventState upStreamState, EventState thisState);

    public abstract void failureCallback(EventState upStreamState, EventState thisState);

    public abstract void destroy();
}
