package com.dradelio.racom;

import org.openide.util.Lookup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** Everything the module publishes to the host from when this is made. */
class Published {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /** Held here, so that its listener stays while the test uses this. */
    private final Lookup.Result<Object> result;

    Published(RacomImpl racom) {
        result = ((Lookup) racom.getLookupAsObject()).lookupResult(Object.class);
        result.addLookupListener(e -> events.addAll(result.allInstances()));
        result.allInstances();
    }

    <T> T next(Class<T> type) throws InterruptedException {
        for (Object e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return fail("nothing published of " + type);
    }
}
