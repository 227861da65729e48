#!/bin/bash
# The Android build steps Maven lacks, run from pom.xml:
#   main <framework-res.apk> <library packages>: unpacks the AARs' classes into target/classes and
#     makes target/resources.ap_ and the libraries' R classes with Debian's aapt;
#   test: unpacks the test AARs' classes into target/test-classes and makes the server stand-in's
#     certificate for app.example (trusted by the test and start JVMs alone) and its hosts file.
set -e
unpack() { # <aar folder> <class folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "target/aar/x/$name"; mkdir -p "target/aar/x/$name"
    unzip -qo "$aar" -d "target/aar/x/$name"
    if [ -f "target/aar/x/$name/classes.jar" ]; then
      unzip -qo "target/aar/x/$name/classes.jar" -d "$2" -x 'META-INF/*'
    fi
  done
}

if [ "$1" = test ]; then
  unpack target/aar/test target/test-classes
  stubs=target/stubs
  mkdir -p $stubs
  printf '127.0.0.1 app.example\n127.0.0.1 localhost\n' > $stubs/hosts
  if [ ! -f $stubs/trust.p12 ]; then
    keytool -genkeypair -alias app-example -keyalg RSA -keysize 2048 -dname CN=app.example \
      -ext SAN=dns:app.example -validity 3650 -storetype PKCS12 \
      -keystore $stubs/app-example.p12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias app-example -keystore $stubs/app-example.p12 -storepass changeit \
      -file $stubs/app-example.crt 2>/dev/null
    keytool -importcert -noprompt -alias app-example -file $stubs/app-example.crt -storetype PKCS12 \
      -keystore $stubs/trust.p12 -storepass changeit 2>/dev/null
  fi
  exit 0
fi

framework=$2
packages=$3
unpack target/aar/main target/classes
# Each library's res in a copy, with <id name="x"/> (which this aapt does not know) rewritten;
# androidx.core's res needs android:attr/lStar, which framework-res.apk lacks, so it is left out.
libraries=()
for package in ${packages//:/ }; do
  for dir in target/aar/x/*; do
    if [ -f "$dir/AndroidManifest.xml" ] && grep -q "package=\"$package\"" "$dir/AndroidManifest.xml"; then
      rm -rf "$dir/res-aapt"; cp -r "$dir/res" "$dir/res-aapt"
      find "$dir/res-aapt" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      libraries+=(-S "$dir/res-aapt")
    fi
  done
done
# framework-res.apk predates android:dataExtractionRules; aapt reads a copy of the manifest without
# it (Robolectric and Android read the real one).
mkdir -p target/aapt target/generated-sources/r
sed -E 's#\s*android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
aapt package -f -m -M target/aapt/AndroidManifest.xml -S src/main/res "${libraries[@]}" --auto-add-overlay \
  --extra-packages "$packages" -I "$framework" -F target/resources.ap_ -J target/generated-sources/r
# The given R.java, with its fixed ids, stays the app's own.
rm -f target/generated-sources/r/nl/evsalio/home/R.java
