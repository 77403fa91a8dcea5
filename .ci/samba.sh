#!/usr/bin/env bash
# Starts Debian's samba for the SMB location tests: bound to loopback only, SMB1 allowed with
# NTLM auth (jcifs 1.3.17 speaks only SMB1), one share "share" on a temporary folder, one user with a
# password. Idempotent: a second run finds the running server and leaves it. Runs as root.
# Where things are: SAMBA_DIR (default /tmp/touch-samba); the share is $SAMBA_DIR/share;
# user "touch", password "touchpw".
set -euo pipefail
dir=${SAMBA_DIR:-/tmp/touch-samba}
user=touch
pass=touchpw

if ! command -v smbd >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi

if [ -f "$dir/run/smbd.pid" ] && kill -0 "$(cat "$dir/run/smbd.pid")" 2>/dev/null; then
    exit 0
fi

mkdir -p "$dir/share" "$dir/private" "$dir/lock" "$dir/state" "$dir/cache" "$dir/run" "$dir/log"
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
chown "$user" "$dir/share"
cat > "$dir/smb.conf" <<EOF
[global]
    server role = standalone server
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = NT1
    ntlm auth = yes
    map to guest = never
    passdb backend = tdbsam:$dir/private/passdb.tdb
    private dir = $dir/private
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    pid directory = $dir/run
    log file = $dir/log/%m.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes

[share]
    path = $dir/share
    read only = no
    valid users = $user
    force user = $user
EOF
printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
smbd -D -s "$dir/smb.conf"
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
    sleep 0.2
done
echo "samba did not start; see $dir/log" >&2
exit 1
