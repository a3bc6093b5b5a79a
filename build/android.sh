#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aar: puts their classes on
# the class paths (target/classes), builds the app's and their resources with Debian's aapt (their
# R classes into target/generated-sources/r; the committed R.java stays the app's R), and writes
# Robolectric's test config and the test trust store.
set -euo pipefail
t=target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt1 knows neither aapt2's <id name=…/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
rm $t/generated-sources/r/com/melmevex/e_caller/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.melmevex.e_caller\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/test.p12 ] || keytool -genkeypair -alias test -keyalg RSA -dname CN=app-updates.example \
    -ext SAN=dns:app-updates.example -validity 3650 -storetype PKCS12 -keystore $t/test.p12 \
    -storepass changeit -keypass changeit
