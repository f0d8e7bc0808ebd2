#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: each one's classes.jar goes into
# target/classes, which is on the compile and test class path, and its res/ goes to aapt.
# aapt builds R.java (final ids) and target/resources.ap_, the resource table Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
	dir=target/aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -qo "$dir/classes.jar" -d target/classes
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	${extra:+--extra-packages "$extra"} --custom-package com.peldanor.android.keyboard \
	-I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
	-J target/generated-sources/r -F target/resources.ap_
