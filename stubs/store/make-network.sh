#!/bin/bash
# Stands in for the network that leads to the bookstore's servers: writes the set-up that points
# the app's host names at this machine, for the bookstore stand-in (store.BookstoreServer).
#   hosts                 JVM hosts file (-Djdk.net.hosts.file): the host names -> loopback
#   store-keystore.p12    the stand-in's key and self-signed certificate (password changeit),
#                         with the host names as subject alternative names
#   truststore.jks        that certificate alone (-Djavax.net.ssl.trustStore)
# usage: make-network.sh [folder]   (default target/network)
set -e
out=${1:-target/network}
here=$(cd "$(dirname "$0")" && pwd)
constants="$here/../../src/main/java/com/calvirio/lecture/globals/Constants.java"

# The DRM vendor's host, as the code names it (its sign-in method list address).
vendor=$(sed -n 's|.*VENDOR_ID_LIST *= *"https\{0,1\}://\([^/"]*\).*|\1|p' "$constants")
if [ -z "$vendor" ]; then
	echo "make-network.sh: no VENDOR_ID_LIST host in $constants" >&2
	exit 1
fi
hosts="transaction.bookshop.example transaction.example transaction.ebookstore.example transaction.store.example transaction.ebookvendor.example www.bookstore.example $vendor"

mkdir -p "$out"
echo "127.0.0.1 localhost $hosts" > "$out/hosts"

san=""
for h in $hosts; do
	san="$san${san:+,}dns:$h"
done
rm -f "$out/store-keystore.p12" "$out/truststore.jks" "$out/store.crt"
keytool -genkeypair -noprompt -alias store -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=www.bookstore.example, O=Bookstore stand-in" -ext "SAN=$san" \
	-storetype PKCS12 -keystore "$out/store-keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias store -keystore "$out/store-keystore.p12" -storepass changeit -file "$out/store.crt"
keytool -importcert -noprompt -alias store -file "$out/store.crt" \
	-storetype JKS -keystore "$out/truststore.jks" -storepass changeit 2>/dev/null
echo "make-network.sh: wrote $out/hosts, $out/store-keystore.p12, $out/truststore.jks"
