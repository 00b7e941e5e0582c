#!/bin/sh
# Makes the TLS keystore of the stand-in for the shop's servers (which can't be had): one
# self-signed key "stub" whose certificate names every host the app calls over https, so a JVM
# that trusts this keystore (it can serve as its own trust store) accepts the stand-in.
# Usage: make-keystore.sh <output path>   (does nothing if the file exists)
set -e
out="$1"
if [ -z "$out" ]; then
    echo "usage: $0 <output path>" >&2
    exit 2
fi
if [ -e "$out" ]; then
    exit 0
fi
mkdir -p "$(dirname "$out")"
keytool -genkeypair -keyalg RSA -keysize 2048 -alias stub -storetype PKCS12 \
    -keystore "$out" -storepass changeit -keypass changeit -dname CN=stub -validity 3650 \
    -ext SAN=dns:m.shop.example,dns:m.travelapp.example,dns:www.travelapp.example,dns:m.travel.example,dns:m.travelmall.example,dns:m.passport-service.example,dns:m.member-portal.example,dns:m.tripshop.example,dns:m.tripmall.example
