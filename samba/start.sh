#!/usr/bin/env bash
# Starts Debian's smbd as root on 127.0.0.1:4445 with samba/smb.conf; running it again is harmless.
# Share "share" = /tmp/fileexplorer-samba/share; user fesmb, password fesmb-pass, domain WORKGROUP.
set -euo pipefail
CONF="$(cd "$(dirname "$0")" && pwd)/smb.conf"
BASE=/tmp/fileexplorer-samba
listening() { (exec 3<>/dev/tcp/127.0.0.1/4445) 2>/dev/null; }
mkdir -p "$BASE"/{state,lock,private,cache,run,log,share}
id fesmb >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin fesmb
printf 'fesmb-pass\nfesmb-pass\n' | smbpasswd -c "$CONF" -s -a fesmb >/dev/null
if ! listening && ! { [ -s "$BASE/run/smbd.pid" ] && kill -0 "$(cat "$BASE/run/smbd.pid")" 2>/dev/null; }; then
	smbd -D -s "$CONF"
fi
for _ in $(seq 50); do listening && break; sleep 0.2; done
listening || { echo "smbd did not start; see $BASE/log/smbd.log" >&2; exit 1; }
echo "Samba: smb://127.0.0.1:4445/share/ (user fesmb, password fesmb-pass), share folder $BASE/share"
