#!/bin/sh
# Stand-in for the app's backend, which can't be had here: makes the test TLS certificate for
# the stand-in server with the JDK's keytool.
#   OUTDIR/server.p12  key store (alias "server", self-signed RSA certificate whose SAN names the
#                      four api.*.example hosts and localhost), password changeit
#   OUTDIR/trust.p12   PKCS12 trust store holding that certificate, password changeit
#   OUTDIR/server.pem  the certificate in PEM (for curl --cacert)
# Does nothing when server.p12 and trust.p12 both exist.
set -eu
OUT="${1:?usage: gen-cert.sh OUTDIR}"
PASS=changeit
if [ -f "$OUT/server.p12" ] && [ -f "$OUT/trust.p12" ]; then
    exit 0
fi
mkdir -p "$OUT"
rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.pem"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.messaging-service.example, O=Backend stand-in" \
    -ext "SAN=dns:api.messaging-service.example,dns:api.messaging-host.example,dns:api.textline.example,dns:api.sms-backend.example,dns:localhost" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storetype PKCS12 \
    -storepass "$PASS" -file "$OUT/server.pem"
keytool -importcert -noprompt -alias server -file "$OUT/server.pem" \
    -storetype PKCS12 -keystore "$OUT/trust.p12" -storepass "$PASS"
