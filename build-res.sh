#!/usr/bin/env bash
# Run before Maven builds: fetches the AARs named in pom.xml, unpacks them in target/aar (the pom
# puts their classes.jar on the class path), links the app's resources with theirs using Debian's
# aapt and makes R for the app and for every AAR package.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q dependency:copy@aars
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
