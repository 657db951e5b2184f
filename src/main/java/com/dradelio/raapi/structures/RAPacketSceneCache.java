package com.dradelio.raapi.structures;

/** Scene cache of the bridge database dump ('C' reply): 2-byte entries. */
public class RAPacketSceneCache extends RaStructure {
}
