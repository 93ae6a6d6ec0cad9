#!/usr/bin/env bash
# Android side of the Maven build (generate-sources): unpacks the support AARs' classes and
# resources, has aapt make R and the resource apk that Robolectric loads, and builds the face
# engine's stand-in (stubs/engine) for this machine's arch. Argument: the JDK home.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target
mkdir -p $t/classes $t/native $t/tmp $t/generated-sources/aapt $t/test-classes/com/android/tools $t/aar-res

res_args=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d $t/aar-res/$name 2>/dev/null || true
    if [ -f $t/aar-res/$name/classes.jar ]; then
        unzip -qo $t/aar-res/$name/classes.jar -x 'META-INF/*' -d $t/classes 2>/dev/null || [ $? -eq 11 ]
    fi
    if unzip -qo "$aar" 'res/*' -d $t/aar-res/$name 2>/dev/null; then
        res_args+=(-S $t/aar-res/$name/res)
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    -J $t/generated-sources/aapt \
    -F $t/resources.apk \
    --extra-packages android.support.compat:android.support.constraint:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.telriren.liveness.cw
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o $t/native/libssid_liveness_jni.so stubs/engine/ssid_liveness_jni.c
