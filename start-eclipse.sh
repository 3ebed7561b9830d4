#!/bin/bash
# Starts Debian's Eclipse 4.26 IDE with this plug-in and the CDT stand-in (build them first: see README).
# Usage: ./start-eclipse.sh [WORKSPACE]   (default: target/workspace), on the current $DISPLAY.
# ./start-eclipse.sh --bundles prints the platform's bundle list only (the tests install the same bundles).
set -euo pipefail
cd "$(dirname "$0")"
CONF=$PWD/target/eclipse; SH=$CONF/shims; J=/usr/share/java; P=/usr/lib/eclipse/plugins
pkgs() { for j in "$@"; do unzip -Z1 "$j"; done | grep '\.class$' | grep -v '^META-INF' \
         | sed 's#/[^/]*$##; s#/#.#g' | sort -u; }
# shim BSN VERSION "JAR1 JAR2" EXPORT-PACKAGE [IMPORT-PACKAGE]: a manifest-only bundle over Debian jars
# that have no OSGi headers, or (SWT) too old a Bundle-Version
shim() {
  [ -f "$SH/$1/META-INF/MANIFEST.MF" ] && return; mkdir -p "$SH/$1/META-INF"
  { echo "Manifest-Version: 1.0"; echo "Bundle-ManifestVersion: 2"
    echo "Bundle-SymbolicName: $1"; echo "Bundle-Version: $2"
    echo "Bundle-ClassPath: $(for j in $3; do printf 'external:%s,' "$j"; done | sed 's/,$//')"
    echo "Export-Package: $4"; [ -n "${5:-}" ] && echo "Import-Package: $5"; echo
  } > "$SH/$1/META-INF/MANIFEST.MF"
}
C=$J/osgi.cmpn.jar
shim org.osgi.service.event 1.4.0 $C 'org.osgi.service.event;version="1.4.0"' org.osgi.framework
shim org.osgi.service.prefs 1.1.1 $C 'org.osgi.service.prefs;version="1.1.1"'
shim org.osgi.util.function 1.1.0 $C 'org.osgi.util.function;version="1.1.0"'
shim org.osgi.util.promise  1.1.1 $C 'org.osgi.util.promise;version="1.1.1"' 'org.osgi.util.function;version="[1.1,2)"'
shim org.bouncycastle.debianshim 1.72.0 "$J/bcprov.jar $J/bcpg.jar" \
  "$(pkgs $J/bcprov.jar $J/bcpg.jar | sed 's/$/;version="1.72.0"/' | paste -sd,)"
shim org.eclipse.swt 3.121.0 $J/swt4.jar "$(pkgs $J/swt4.jar | paste -sd,)"

declare -A START=([org.apache.felix.scr]=2 [org.eclipse.equinox.common]=2 [org.eclipse.equinox.event]=2 [org.eclipse.core.runtime]=4)
ents=()
add() { local b; b=$(basename "$1"); b=${b%%_[0-9]*}; b=${b%.jar}
        if [ -n "${START[$b]:-}" ]; then ents+=("reference:file:$1@${START[$b]}:start"); else ents+=("reference:file:$1"); fi; }
for f in $P/*.jar; do
  case $(basename "$f") in org.eclipse.osgi_*|org.eclipse.osgi.services_*|org.eclipse.equinox.launcher_*) continue;; esac
  add "$f"
done
for n in org.apache.felix.scr icu4j atinject-jsr330-api geronimo-annotation-1.3-spec batik-css batik-util \
         batik-i18n batik-gui-util sac commons-jxpath servlet-api jna jna-platform xz commons-compress; do add "$J/$n.jar"; done
for d in "$SH"/*; do add "$d"; done
if [ "${1:-}" = --bundles ]; then printf '%s\n' "${ents[@]}"; exit; fi
for x in target/fr.ac6.linux.kernel-*.jar; do add "$PWD/$x"; done
{ printf 'osgi.bundles='; (IFS=,; echo "${ents[*]}")
  echo 'osgi.bundles.defaultStartLevel=4'
  echo 'eclipse.application=org.eclipse.ui.ide.workbench'
  echo 'osgi.configuration.cascaded=false'
  echo "osgi.framework=file:$(ls $P/org.eclipse.osgi_*.jar)"
} > "$CONF/config.ini"
exec java -jar $P/org.eclipse.equinox.launcher_*.jar -configuration "$CONF" -data "${1:-target/workspace}" -clean -consoleLog
