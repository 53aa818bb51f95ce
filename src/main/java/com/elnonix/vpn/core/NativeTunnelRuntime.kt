package com.elnonix.vpn.core

internal fun hevTunnelConfig(spec: NativeTunnelSpec, tunnelIpv4: String): String =
  """tunnel:
  mtu: 1500
  ipv4: $tunnelIpv4
socks5:
  address: 127.0.0.1
  port: ${spec.socksPort}
  udp: 'udp'
  username: '${spec.socksUser}'
  password: '${spec.socksPassword}'
misc:
  log-file: null
"""
