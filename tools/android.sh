#!/usr/bin/env bash
# Maven `initialize` phase, after dependency:copy-dependencies has put each AAR in target/aar/<groupId>.<artifactId>.aar
# 1. every classes.jar (and libs/*.jar) of the AARs -> target/classes (so it is on every classpath)
# 2. aapt (v1, Debian) -> resources.ap_ + R.java for the app and every library package -> javac -> target/classes
# 3. Robolectric reads com/android/tools/test_config.properties from the test classpath; 4. target/jdk -> Temurin 25 (surefire <jvm>)
set -euo pipefail
A=target/aar C=target/classes G=target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$C" "$G" target/test-classes/com/android/tools
stamp=target/android.stamp
if [ ! -f $stamp ] || [ -n "$(find pom.xml target/aar src/main/res src/main/AndroidManifest.xml tools -newer $stamp | head -1)" ]; then
  rm -rf "$G" target/res && mkdir -p "$G" target/res
  pkgs=() resargs=()
  for f in "$A"/*.aar; do
    n=$(basename "$f" .aar) d="$A/$n"
    rm -rf "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$C"; fi; done
    [ -s "$d/R.txt" ] || continue                      # no resources in this library or its deps: no R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt v1 (API 29): no <id name=".."/> tag (aapt2 syntax) and no android:lStar (API 31)
      cp -r "$d/res" "target/res/$n"
      grep -rlE 'android:lStar|<id ' "target/res/$n" | xargs -r sed -i -E '/android:lStar/d; s#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' || true
      resargs+=(-S "target/res/$n")
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'de.norverel.app' | paste -sd:)
  aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" -I "$FW" \
    -J "$G" --extra-packages "$extra" -F target/resources.ap_
  find "$G" -name R.java > target/r-sources.txt
  javac -nowarn --release 17 -d "$C" @target/r-sources.txt
  touch $stamp
fi
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
P
# surefire's <jvm>: Temurin 25 whatever the arch (amd64/arm64); else the JDK that runs Maven
jdk=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1 || true)
ln -sfn "${jdk:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}" target/jdk
