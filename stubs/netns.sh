#!/usr/bin/env bash
# Gives a stand-in PC its own address beside this machine, as a real PC has (root, iproute2).
#   stubs/netns.sh up [N]    namespace lgsN: the PC is 10.77.N.2, this machine 10.77.N.1
#   stubs/netns.sh down [N]  removes it again
# Run a program as that PC with: ip netns exec lgsN PROGRAM
set -euo pipefail
n=${2:-0}
ns=lgs$n
case "${1:-}" in
    up)
        ip netns add "$ns"
        ip link add "veth-$ns" type veth peer name eth0 netns "$ns"
        ip addr add "10.77.$n.1/24" dev "veth-$ns"
        ip link set "veth-$ns" up
        ip netns exec "$ns" ip addr add "10.77.$n.2/24" dev eth0
        ip netns exec "$ns" ip link set eth0 up
        ip netns exec "$ns" ip link set lo up
        ;;
    down)
        ip netns del "$ns" 2>/dev/null || true
        ip link del "veth-$ns" 2>/dev/null || true
        ;;
    *)
        echo "usage: $0 up|down [N]" >&2
        exit 2
        ;;
esac
