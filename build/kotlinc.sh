#!/usr/bin/env bash
# Compiles the Kotlin sources (they see the Java sources) into target/kotlin-classes, then copies
# the classes into target/classes for javac. kotlinc gets its own output directory because it can't
# resolve nested classes that lie in its output directory, and the AARs' classes lie in
# target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/kotlin-classes
java -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 \
  -Xnullability-annotations=@android.annotation:ignore -module-name gallaza-sdk \
  -cp "$t/classes:$(cat $t/classpath.txt)" -d $t/kotlin-classes \
  $t/src $t/gen stubs/zoom/java stubs/fotoapparat/java stubs/recognition/java
cp -r $t/kotlin-classes/. $t/classes/
