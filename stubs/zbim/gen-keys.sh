#!/bin/sh
# Generates the TEST keys of the stand-in ZBiM service (not the real ZBiM service's keys).
# Run from stubs/zbim/: sh gen-keys.sh
# Outputs (here):   ca.key.pem, ca.crt.pem               test root CA (trust anchor)
#                   signing.key.pem, signing.crt.pem     metadata signing key + its cert (signed by the CA)
#                   tls.key.pem, tls.crt.pem, tls.p12    HTTPS server key/cert for localhost (signed by the CA), p12 password "changeit"
#                   aws.key.pem, aws.crt.pem             HTTPS cert for the AWS hosts (Cognito, STS, SQS) that the
#                                                        stand-in answers through its proxy port (signed by the CA)
# Installs:         ../../src/main/res/raw/renravel_ca_cert.der   (CA cert, DER; read by Utilities.getPublicKeyFromBytes)
#                   ../../src/main/assets/pubkey.der              (signing cert, DER X.509; its RSA key checks the signatures)
set -e
DAYS=3650

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $DAYS \
    -keyout ca.key.pem -out ca.crt.pem \
    -subj "/O=Renravel Test/CN=ZBiM Stand-in Test CA" \
    -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign"

openssl req -newkey rsa:2048 -nodes -sha256 \
    -keyout signing.key.pem -out signing.csr.pem \
    -subj "/O=Renravel Test/CN=ZBiM Stand-in Metadata Signing"
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\n' > signing.ext
openssl x509 -req -in signing.csr.pem -CA ca.crt.pem -CAkey ca.key.pem -CAcreateserial \
    -sha256 -days $DAYS -extfile signing.ext -out signing.crt.pem

openssl req -newkey rsa:2048 -nodes -sha256 \
    -keyout tls.key.pem -out tls.csr.pem \
    -subj "/O=Renravel Test/CN=localhost"
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1\n' > tls.ext
openssl x509 -req -in tls.csr.pem -CA ca.crt.pem -CAkey ca.key.pem -CAcreateserial \
    -sha256 -days $DAYS -extfile tls.ext -out tls.crt.pem
openssl pkcs12 -export -in tls.crt.pem -inkey tls.key.pem -certfile ca.crt.pem \
    -name localhost -passout pass:changeit -out tls.p12

sh gen-aws-cert.sh

rm -f signing.csr.pem tls.csr.pem signing.ext tls.ext ca.crt.srl

mkdir -p ../../src/main/res/raw ../../src/main/assets
openssl x509 -in ca.crt.pem -outform DER -out ../../src/main/res/raw/renravel_ca_cert.der
openssl x509 -in signing.crt.pem -outform DER -out ../../src/main/assets/pubkey.der
openssl verify -CAfile ca.crt.pem signing.crt.pem tls.crt.pem

# Trust store holding only the test CA, for a JVM-side client (e.g. Robolectric tests) talking to the
# stand-in service over https://localhost:8443 (javax.net.ssl.trustStore=stubs/zbim/truststore.p12, password changeit).
rm -f truststore.p12
keytool -importcert -noprompt -alias zbim-test-ca -file ca.crt.pem \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit
chmod 644 *.pem *.p12
