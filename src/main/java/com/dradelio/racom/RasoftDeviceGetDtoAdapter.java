/*
 * Converts hub device DTOs into HubRasoftDevice objects, one per DTO and in the same order. Room,
 * channel, title and flags come from the DTO, the MAC address from the hub, the display type from
 * the types map keyed by discriminator, and the URL from the hub base URL plus any link.
 */
package com.dradelio.racom;

import com.dradelio.racom.http.dto.RasoftDeviceGetDto;
import com.dradelio.rasoft.HubRasoftDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RasoftDeviceGetDtoAdapter {
    
    public static List<HubRasoftDevice> getDevices(HubControlDeviceImpl hubCd,
            List<RasoftDeviceGetDto> dtos, Map<String, String> types) {
        String baseUrl = hubCd.getBaseUrl();
        List<HubRasoftDevice> devices = new ArrayList<>();
        for(RasoftDeviceGetDto dto : dtos) {
            HubRasoftDevice d = new HubRasoftDevice();
            d.setUniqueID(dto.getUid());
            d.setRoom(dto.getRoomId());
            d.setChannel(dto.getChannelId());
            d.setNote(null);
            d.setTitle(dto.getDescription());
            d.setVirtual(false);
            d.setHubMacAddress(hubCd.getMacAddress());
            d.setWired(dto.isWired());
            d.setRakomAddress(dto.isRakomAddress());
            // A discriminator missing from the map yields a null display type.
            d.setDisplayType(types.get(dto.getDiscriminator()));
            // /room.aspx?rn=9&ch=12&un=RASOFT_REMOTE_RELAY_CHANNEL_DOOR
            if(dto.getLink() != null) {
                // The link is appended to the base URL as is, with no separator added.
                d.setFullUrl(baseUrl + dto.getLink());
            } else {
                d.setFullUrl(baseUrl);
            }
            devices.add(d);
        } 
        return devices;
    }

}
