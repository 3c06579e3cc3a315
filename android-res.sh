#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory.
#   $1  the AAR files, colon-separated, in Maven's class-path order (from dependency:build-classpath)
#   $2  packages that get a copy of the app's R class besides the manifest's package (colon-separated)
# Does, for a Robolectric run, what the Android Gradle plugin would do:
#   - every AAR's classes.jar (and libs/*.jar) -> target/classes, so kotlinc, javac and Surefire see them
#   - app res + every AAR's res -> target/app.ap_, the resource APK that Robolectric loads
#   - R classes for the manifest package, $2 and each AAR package that has resources -> target/classes
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf "$T/aars" "$T/r" "$T/app.ap_"
mkdir -p "$T/aars" "$T/r" "$T/classes"
res=(-S src/main/res)   # -S order = precedence: the app's resources first, then the AARs'
pkgs=$2
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  [[ $aar == *.aar ]] || continue
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$T/r" -F "$T/app.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
