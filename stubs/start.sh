#!/usr/bin/env bash
# Arranca los stand-ins de stubs/ y, contra ellos, el launcher con una carpeta de datos nueva:
# sin argumentos, la ventana; con --cli-*, ese comando. Al salir el launcher, para los stand-ins.
# AUTH_MODE=official hace que JUGAR prepare el evento en el launcher oficial de prueba.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -q -B -Dstyle.color=never -DskipTests package
work=$(mktemp -d "${TMPDIR:-/tmp}/welmetec-stubs.XXXXXX")
classpath="target/classes:target/test-classes:target/lib/*"
java -Djava.awt.headless=true -cp "$classpath" stubs.Stubs "$work" 8734 "${AUTH_MODE:-microsoft}" > "$work/stubs.log" 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
    [[ -f $work/ready ]] && break
    kill -0 $stubs 2>/dev/null || { cat "$work/stubs.log"; exit 1; }
    sleep 0.2
done
echo "Stand-ins en marcha; datos del launcher en $work/home"

set +e
java -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubs-only \
    -Dlauncher.config="$work/launcher.properties" -Dlauncher.home="$work/home" \
    -Dofficial.exe="$work/official-launcher" -Dofficial.workDir="$work/minecraft" \
    -cp "$classpath" com.welmetec.launcher.Main "$@"
code=$?
if [[ -s $work/official-launcher.log ]]; then
    echo "== Launcher oficial de prueba:"
    cat "$work/official-launcher.log"
fi
exit $code
