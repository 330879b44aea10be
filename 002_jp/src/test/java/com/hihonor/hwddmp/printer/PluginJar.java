/*
 * Builds a jar of the module's compiled classes in a new temporary folder, copies the snmp4j jar
 * beside it and names that jar on the manifest's Class-Path, then returns the jar's path. path()
 * is synchronized and caches the result in a static field, so every later call in the JVM returns
 * the same file. classPathEntry finds both the test-classes folder and the snmp4j jar on the test
 * class path.
 */
package com.hihonor.hwddmp.printer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The plug-in file the app loads: a jar of this module's classes (the build folder beside
 * test-classes), with the library it brings (snmp4j) beside it on the jar's Class-Path. Made once
 * per JVM.
 */
final class PluginJar {
    /**
     * Stays null until a build finishes; if building throws, the next call tries again in a fresh
     * temporary folder.
     */
    private static String path;

    private PluginJar() {
    }

    static synchronized String path() throws IOException {
        if (path == null) {
            // The main classes folder is the sibling of test-classes, e.g. target/test-classes
            // gives target/classes.
            Path classes = classPathEntry("test-classes").resolveSibling("classes");
            Path dir = Files.createTempDirectory("printer-plugin");
            Path snmp4j = classPathEntry("snmp4j");
            // Kept under its own file name so that the relative Class-Path entry resolves next to
            // the jar.
            Files.copy(snmp4j, dir.resolve(snmp4j.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, snmp4j.getFileName().toString());
            Path jar = dir.resolve("printer-plugin.jar");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Entry names must use '/', so a platform separator such as '\' is replaced;
                    // only regular files are walked, so no directory entries are written.
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    // The cast picks the Files.copy(Path, OutputStream) overload, which writes
                    // into the current entry and leaves the jar stream open.
                    Files.copy(file, (OutputStream) out);
                    out.closeEntry();
                }
            }
            // Set only after the jar stream is closed, so a cached path always names a finished
            // jar.
            path = jar.toString();
        }
        return path;
    }

    /** The first test class path entry whose name starts with name, e.g. "snmp4j" or "test-classes". */
    private static Path classPathEntry(String name) throws IOException {
        // Surefire's class path property is used when it is set, with java.class.path as the
        // fallback.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> entries = Stream.of(classPath.split(File.pathSeparator))
                .filter(entry -> new File(entry).getName().startsWith(name))
                .collect(Collectors.toList());
        if (entries.isEmpty()) {
            throw new IOException(name + " is not on the class path");
        }
        // If several entries share the prefix, the first in class path order is used.
        return Path.of(entries.get(0));
    }
}
