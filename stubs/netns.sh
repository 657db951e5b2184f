#!/usr/bin/env bash
# The project's own test network (stand-in LAN): two network namespaces joined by a veth link,
# "pc" for the client (tests, the example) and "lan" for the device stand-ins. Discovery
# broadcasts and the feedback listener reach only the stand-ins; nothing goes on this machine's
# own network.
#   stubs/netns.sh up            create the namespaces (once; needs root and iproute2)
#   stubs/netns.sh down          remove them
#   stubs/netns.sh lan CMD...    run CMD in "lan"
#   stubs/netns.sh run CMD...    start the stand-ins (com.dradelio.stubs.Lan) in "lan", run CMD in
#                                "pc" with RACOM_NETNS=pc, then stop the stand-ins
# Addresses: pc 169.254.97.1; in lan the bridge 169.254.97.2, the hub 169.254.97.3, speakers .4 and .5.
set -euo pipefail
cd "$(dirname "$0")/.."

up() {
    # no name server in the namespaces: a lookup there (ip netns exec reads /etc/netns/NS) fails at once
    for ns in pc lan; do mkdir -p /etc/netns/$ns && echo "nameserver 127.0.0.1" > /etc/netns/$ns/resolv.conf; done
    ip netns list | grep -qw lan && return 0
    ip netns add pc
    ip netns add lan
    ip link add pc0 type veth peer name lan0
    ip link set pc0 netns pc
    ip link set lan0 netns lan
    ip -n pc addr add 169.254.97.1/16 brd 169.254.255.255 dev pc0
    for a in 2 3 4 5; do ip -n lan addr add 169.254.97.$a/16 brd 169.254.255.255 dev lan0; done
    for ns in pc lan; do
        ip -n $ns link set lo up
        ip -n $ns link set ${ns}0 up
        ip -n $ns route add default dev ${ns}0
    done
}

case "${1:-}" in
    up) up ;;
    down) ip netns del pc 2>/dev/null || true; ip netns del lan 2>/dev/null || true ;;
    lan) shift; exec ip netns exec lan "$@" ;;
    run)
        shift
        up
        [ -f target/classpath.txt ] || mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
        # a coprocess, so that Lan's stdin stays open (a background job's stdin is /dev/null: Lan would end)
        coproc ip netns exec lan java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.dradelio.stubs.Lan
        lan=$COPROC_PID
        trap 'kill $lan 2>/dev/null' EXIT
        read -r ready <&"${COPROC[0]}"
        ip netns exec pc env RACOM_NETNS=pc "$@"
        ;;
    *) sed -n 2,12p "$0"; exit 2 ;;
esac
