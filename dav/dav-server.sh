#!/usr/bin/env bash
# A WebDAV server on this machine (apache2 with mod_dav from Debian), for runs and tests of the
# Nextcloud and WebDAV parts. It serves FOLDER at http://127.0.0.1:PORT/URLPATH with Basic auth.
#   start: dav/dav-server.sh start RUNDIR PORT USER PASSWORD URLPATH FOLDER [URLPATH FOLDER ...]
#   stop:  dav/dav-server.sh stop RUNDIR
# Nextcloud serves its files at /remote.php/webdav, so that is the URLPATH for the Nextcloud part.
# apache2 runs as www-data, so FOLDER and the folders above it must be readable by it.
set -euo pipefail
action=$1 run=$2
if [ "$action" = stop ]; then
    [ -f "$run/apache.pid" ] && kill "$(cat "$run/apache.pid")" 2>/dev/null || true
    exit 0
fi
port=$3 user=$4 password=$5
shift 5
mkdir -p "$run"
chmod 777 "$run"
htpasswd -cb "$run/htpasswd" "$user" "$password" 2>/dev/null
mods=/usr/lib/apache2/modules
{
    for m in mpm_event authz_core authz_user authn_core authn_file auth_basic alias dav dav_fs; do
        echo "LoadModule ${m}_module $mods/mod_$m.so"
    done
    cat <<CONF
ServerName 127.0.0.1
Listen 127.0.0.1:$port
User www-data
Group www-data
PidFile $run/apache.pid
ErrorLog $run/error.log
DAVLockDB $run/davlock
CONF
    while [ $# -ge 2 ]; do
        # Alias maps a URL path ending in "/" only onto a folder path ending in "/"
        target=$2
        case "$1" in */) target="${2%/}/" ;; esac
        cat <<CONF
Alias $1 "$target"
<Directory "$2">
    Dav On
    AuthType Basic
    AuthName "dav"
    AuthUserFile $run/htpasswd
    Require valid-user
</Directory>
CONF
        shift 2
    done
} > "$run/apache.conf"
/usr/sbin/apache2 -f "$run/apache.conf" -k start
for _ in $(seq 50); do
    [ -f "$run/apache.pid" ] && exit 0
    sleep 0.1
done
echo "apache2 did not start; see $run/error.log" >&2
exit 1
