/*
 * Builds the health tests' kit archive and caches it. On the first call, bytes() compiles every
 * .java file under ../stubs/src/healthkit/java with the JDK's in-process compiler, against the
 * test class path, into a temporary directory. It then writes every file from that directory into
 * an in-memory zip with '/'-separated entry names. Later calls return the same array, and
 * synchronized makes sure that calls arriving at the same time compile only once.
 */
package com.hihonor.hwddmp.health;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The vendor kit file the cloud hands out for the health product: the stand-in kit's sources
 * (stubs/src/healthkit/java) compiled against the app's classes and zipped, as a vendor builds its
 * kit against the app's SDK. Made once per JVM.
 */
final class HealthKitFile {
    /**
     * Null until a build succeeds; a failed build throws before this is set, so the next call
     * tries again.
     */
    private static byte[] bytes;

    private HealthKitFile() {
    }

    static synchronized byte[] bytes() throws IOException {
        if (bytes == null) {
            // The path is relative to the working directory, so tests must run from the module
            // directory or the walk finds no sources.
            Path sources = Path.of("..", "stubs", "src", "healthkit", "java");
            Path out = Files.createTempDirectory("healthkit");
            List<String> args;
            try (Stream<Path> files = Files.walk(sources)) {
                args = files.filter(f -> f.toString().endsWith(".java")).map(Path::toString)
                        .collect(Collectors.toList());
            }
            // Under Maven Surefire the full test class path is in surefire.test.class.path;
            // otherwise java.class.path is used.
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            // Options go before the file names: -proc:none turns off annotation processing and -d
            // sends the classes to the temporary directory.
            args.addAll(0, Arrays.asList("-nowarn", "-proc:none", "-cp", classPath, "-d", out.toString()));
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            // run returns 0 on success; with null streams the compiler uses the standard streams,
            // so diagnostics go to System.err.
            if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
                throw new IOException("the health kit does not compile");
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(zip); Stream<Path> files = Files.walk(out)) {
                for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Entry names are relative to the output root and use '/' as zip expects, so
                    // package directories keep their form on any file system.
                    zos.putNextEntry(new ZipEntry(out.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zos);
                    zos.closeEntry();
                }
            }
            bytes = zip.toByteArray();
        }
        return bytes;
    }
}
