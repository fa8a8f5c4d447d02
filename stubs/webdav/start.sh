#!/usr/bin/env bash
# Starts the local WebDAV server (Debian's nginx, configured by nginx.conf beside this script) in the background,
# on the host and port of src/main/resources/contentManager.properties; installs nginx when it is missing.
# Run twice, it leaves the running server as it is. Contents are stored in $WEBDAV_DIR/data.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${WEBDAV_DIR:-/tmp/webdav-server}

if ! command -v nginx >/dev/null && [ ! -x /usr/sbin/nginx ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y nginx
fi
PATH=$PATH:/usr/sbin

# A server is running when the port answers here; a pid file left by a server that was stopped proves nothing.
if (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
	echo "WebDAV server already running on 127.0.0.1:18080."
	exit 0
fi

mkdir -p "$dir/data" "$dir/body"
cp "$here/nginx.conf" "$here/users" "$dir/"
# The worker processes of an nginx started as root run as nobody: they write the contents and the request bodies.
chown nobody "$dir/data" "$dir/body"
nginx -p "$dir/" -c "$dir/nginx.conf"
echo "WebDAV server started on 127.0.0.1:18080, contents in $dir/data."
