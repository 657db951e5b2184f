/*
 * Checks that ConsoleHost.register publishes its ConsoleIO as the RAIOProvider. It also checks
 * that ConsoleHost.connect picks a listed control device by name, returns null for an unknown
 * name, and publishes the chosen device in the racom lookup. The list is injected with
 * testAddControlDevice and emptied at the end, so no later test starts with it.
 */
package com.dradelio.racom;

import com.dradelio.example.ConsoleHost;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.RAIOProvider;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConsoleHostTest {

    @Test
    void exampleRegistersTheHostServicesAndConnectsTheNamedDevice() {
        ConsoleHost.ConsoleIO io = ConsoleHost.register();
        assertSame(io, Lookup.getDefault().lookup(RAIOProvider.class));

        RacomImpl racom = (RacomImpl) RacomHelper.get();
        LookupServicesTest.ConnectedNfcReader reader = new LookupServicesTest.ConnectedNfcReader();
        reader.setDeviceName("wand");
        reader.setAvailable(true);
        racom.testAddControlDevice(List.of(reader));

        assertNull(ConsoleHost.connect(racom, "other"));
        assertSame(reader, ConsoleHost.connect(racom, "wand"));
        assertSame(reader, ((Lookup) racom.getLookupAsObject()).lookup(ControlDevice.class), "published to the host");
        racom.disconnect(reader);
        racom.testAddControlDevice(List.of());
    }
}
