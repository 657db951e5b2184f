package com.dradelio.racom;

import com.dradelio.raapi.AudioDiscover;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SonosLanTest {

    @Test
    void discoveryNamesTheSonosByZoneAndTheOtherByFriendlyName() throws Exception {
        LanStandIns.start();
        // A map keyed by host, so the check does not depend on the order in which speakers are
        // found.
        Map<String, String> names = new TreeMap<>();
        for (AudioDiscover found : ((RacomImpl) RacomHelper.get()).discoverSonosDevices()) {
            SonosDeviceImpl speaker = (SonosDeviceImpl) found;
            names.put(speaker.getHost(), speaker.getFriendlyName());
        }
        assertEquals(Map.of("169.254.97.4", "Living Room", "169.254.97.5", "Kitchen Radio"), names);
    }
}
