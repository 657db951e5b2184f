package com.dradelio.example;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * The host's default Lookup: the services the host registers in SERVICES, then the module's own
 * META-INF/services registrations. Chosen with -Dorg.openide.util.Lookup=com.dradelio.example.HostLookup.
 */
public class HostLookup extends ProxyLookup {

    public static final InstanceContent SERVICES = new InstanceContent();

    public HostLookup() {
        super(new AbstractLookup(SERVICES), Lookups.metaInfServices(HostLookup.class.getClassLoader()));
    }
}
