#!/bin/sh
# Makes the TEST certificate (aws.key.pem, aws.crt.pem, signed by the test CA ca.*.pem) with which the stand-in
# ZBiM service answers the AWS SDK's Cognito Identity, STS and SQS calls on its proxy port (server.py --aws-port).
# Run from stubs/zbim/ (gen-keys.sh runs it too): sh gen-aws-cert.sh
set -e
openssl req -newkey rsa:2048 -nodes -sha256 \
    -keyout aws.key.pem -out aws.csr.pem \
    -subj "/O=Renravel Test/CN=amazonaws.com stand-in"
printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=DNS:*.amazonaws.com,DNS:*.us-east-1.amazonaws.com,DNS:*.us-west-2.amazonaws.com,DNS:*.eu-west-1.amazonaws.com\n' > aws.ext
openssl x509 -req -in aws.csr.pem -CA ca.crt.pem -CAkey ca.key.pem -CAcreateserial \
    -sha256 -days 3650 -extfile aws.ext -out aws.crt.pem
rm -f aws.csr.pem aws.ext ca.crt.srl
openssl verify -CAfile ca.crt.pem aws.crt.pem
chmod 644 aws.*.pem
