#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin would do.
# - unpacks the AARs that Maven copied to target/aars (target/test-aars for test-only ones) and puts
#   their classes on the class path (target/classes, target/test-classes);
# - links src/main/res with every AAR's res/ by Debian's aapt, against framework-res.apk, into
#   R.java files (the app's, it.evroza.xpay's and every library's) and a resource APK;
# - tells Robolectric where the APK, manifest and assets are (com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $framework ] || {
    echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-sources/r
res=()
pkgs=(it.evroza.xpay)
unpack() { # aar, classes folder
    local n d
    n=$(basename "$1" .aar); d=$t/aar/$n
    if [ ! -f $d/.done ]; then
        rm -rf $d; mkdir -p $d; unzip -q -o "$1" -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
        done
        # this aapt takes ids declared as <item type="id">, not as <id>
        [ -d $d/res/values ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/*.xml
        touch $d/.done
    fi
    if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
        res+=(-S $d/res)
        pkgs+=($(sed -n -E 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
}
for aar in $t/aars/*.aar; do unpack $aar $t/classes; done
for aar in $t/test-aars/*.aar; do [ -f $t/aars/$(basename $aar) ] || unpack $aar $t/test-classes; done

mkdir -p $base/src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $base/src/main/AndroidManifest.xml -S $base/src/main/res "${res[@]}" \
    -I $framework -A $base/src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=it.genova.amt.app
EOF

# the stand-in for the app's native "keys" library (stubs/native/keys.c)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $t/native
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" $base/stubs/native/keys.c -o $t/native/libkeys.so
