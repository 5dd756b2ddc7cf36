// Android resource step for the Maven build (no Android SDK, no Gradle).
// Run with the JDK's source launcher:  java scripts/AndroidResources.java key=value ...
// Needs only a JDK (11+) and aapt2 (Debian package 'aapt', v10: /usr/bin/aapt2).
//
// What it does, all under target/ (work=...):
//  1. framework apk for linking: resources.arsc + AndroidManifest.xml taken out of the
//     org.robolectric:android-all jar (API 35; unpacked by maven-dependency-plugin), with every
//     type chunk rewritten in the format aapt2 v10 reads: dense 32-bit offsets (not sparse, not
//     offset16) and full entries (not compact). Unconverted, aapt2 v10 cannot read the API 35
//     table at all, and on the API 34 table it crashes (SIGSEGV in
//     LoadedPackage::FindEntryByName) on any @android:drawable/... reference (sparse chunks).
//  2. unzips the AARs that maven-dependency-plugin copied (aarFiles=, testAarFiles=); the classes
//     of classes.jar and libs/*.jar go into target/classes (test-only AARs: target/test-classes),
//     since Maven puts no AAR on a class path; aapt2 compile of each AAR's res/, expanding
//     material's <macro> resources first (aapt2 v10 does not know them): every @macro/NAME is
//     replaced by the macro's text and the <macro> elements are dropped.
//  3. aapt2 compile of the app's res/, stable ids generated from the committed R.java,
//     aapt2 link: libraries as -R overlays, each after the libraries it depends on (from the
//     copied POMs), the app last, so the app overrides all; outputs resources.apk + R.txt.
//  4. checks that every id (and styleable) in the committed R.java is the linked one; fails the
//     build with the list of differences if not.
//  5. writes one R.java per library package (only that library's own symbols, from its R.txt,
//     with the final ids; fields non-final, like AGP 8), never the app's own R.
//  6. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Turns the AARs that Maven copied and the app's res/ into one linked resource apk, checks the
 * committed R.java against it, writes R classes for the libraries and writes a Robolectric config.
 * main runs the numbered steps in a fixed order, and later steps use files and maps that earlier
 * ones produce: unpacked AAR directories, compiled flat zips, R.txt and the parsed id maps. The
 * static opt map holds the key=value arguments and is read throughout, so main must fill it before
 * anything else runs. Repeated builds skip work through file timestamps (upToDate) and through key
 * files written next to unpacked output. Hard errors end the JVM with System.exit: 2 when aapt2
 * cannot be started, 3 on an R.java mismatch, and otherwise aapt2's own exit code.
 */
public class AndroidResources {
    /**
     * Filled only by main from the command line; opt(), run and overlayOrder read it, so it must
     * be complete before any step runs.
     */
    static Map<String, String> opt = new HashMap<>();

    /**
     * Accessor for required arguments: a missing key throws and names the expected key=... form.
     * Optional keys are read with opt.get or getOrDefault instead.
     */
    static String opt(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so values may contain '='. Arguments without
        // '=' or beginning with '=' are ignored, and a repeated key keeps its last value.
        for (String a : args) {
            int i = a.indexOf('=');
            if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
        }
        long t0 = System.nanoTime();
        // Made absolute because the paths derived from it go to aapt2 and into the test config,
        // which Robolectric reads from another working directory.
        Path work = Paths.get(opt("work")).toAbsolutePath();
        Files.createDirectories(work);
        // Without aapt2=, ProcessBuilder looks up a program named aapt2 on PATH.
        String aapt2 = opt.getOrDefault("aapt2", "aapt2");

        // 1. framework apk (android-all's resources.arsc + AndroidManifest.xml, made readable for aapt2 v10)
        Path fwDir = Paths.get(opt("frameworkDir"));
        Path fwApk = work.resolve("android-framework.apk");
        Path arsc = fwDir.resolve("resources.arsc");
        // The apk is rebuilt only when it is missing or older than resources.arsc.
        if (!upToDate(fwApk, List.of(arsc))) {
            byte[] dense = normalizeArsc(Files.readAllBytes(arsc));
            // Written to a temporary file and then moved, so an interrupted run never leaves a
            // partial apk that upToDate would later accept as current.
            Path tmp = work.resolve("android-framework.apk.tmp");
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(tmp))) {
                put(z, "AndroidManifest.xml", Files.readAllBytes(fwDir.resolve("AndroidManifest.xml")));
                put(z, "resources.arsc", dense); // stored: aapt2 maps it instead of inflating 40 MB
            }
            Files.move(tmp, fwApk, StandardCopyOption.REPLACE_EXISTING);
        }

        // 2. libraries: unzip each AAR; classes into target/classes (test-only AARs into
        //    target/test-classes); resources compiled
        Path aarDir = work.resolve("aar");
        Path testClasses = Paths.get(opt("testClassesDir"));
        // Unpacking must come first: extractClasses reads the .unpacked key file that unpackAars
        // writes into each AAR directory.
        unpackAars(Paths.get(opt("aarFiles")), aarDir);
        int copied = extractClasses(aarDir, Paths.get(opt("classesDir")), work.resolve("extracted"));
        // Test-only AARs are optional. They use their own unpack and marker directories, so the
        // stale-file cleanup for one set never removes the other set's classes.
        if (opt.containsKey("testAarFiles") && Files.isDirectory(Paths.get(opt("testAarFiles")))) {
            unpackAars(Paths.get(opt("testAarFiles")), work.resolve("aar-test"));
            copied += extractClasses(work.resolve("aar-test"), testClasses, work.resolve("extracted-test"));
        }
        Path flatDir = work.resolve("flat");
        Files.createDirectories(flatDir);
        List<Lib> libs = new ArrayList<>();
        // This order becomes the order of the -R overlays at link time, so it decides which
        // library wins when two define the same resource.
        List<Path> libDirs = overlayOrder(Paths.get(opt("aarFiles")), aarDir);
        for (Path d : libDirs) {
            Lib lib = new Lib();
            lib.name = d.getFileName().toString();
            lib.dir = d;
            Path man = d.resolve("AndroidManifest.xml");
            // An AAR without a manifest is dropped completely: it gets no overlay and no R class.
            if (!Files.exists(man)) continue;
            Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(read(man));
            if (!m.find()) throw new IllegalStateException("no package in " + man);
            lib.pkg = m.group(1);
            lib.rtxt = d.resolve("R.txt");
            Path res = d.resolve("res");
            // A library whose res/ is missing or empty keeps flat == null. It still stays in libs
            // so that step 5 can write its R class, but it is given no -R.
            if (Files.isDirectory(res) && hasFiles(res)) {
                lib.flat = flatDir.resolve(lib.name + ".zip");
                // Recompiled only when a file under res/ is newer than the existing flat zip.
                if (!upToDate(lib.flat, filesUnder(res))) {
                    Path src = res;
                    // When macros are present, aapt2 compiles a rewritten copy under
                    // res-expanded/<name> and the AAR's res/ is left untouched.
                    if (containsMacro(res)) {
                        src = work.resolve("res-expanded").resolve(lib.name);
                        expandMacros(res, src);
                    }
                    run(List.of(aapt2, "compile", "--dir", src.toString(), "-o", lib.flat.toString()));
                }
            }
            libs.add(lib);
        }

        // 3. app: manifest, compile, stable ids, link
        Path manifest = work.resolve("AndroidManifest.xml");
        String manText = read(Paths.get(opt("manifest")));
        // The pattern is anchored to the <manifest> start tag, so a package attribute on any other
        // element cannot be taken as the app's package.
        Matcher pm = Pattern.compile("<manifest\\b[^>]*\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(manText);
        if (!pm.find()) throw new IllegalStateException("no package in " + opt("manifest"));
        String appPkg = pm.group(1);
        // the placeholder Gradle's manifest merger fills in (FileProvider authorities)
        manText = manText.replace("${applicationId}", appPkg);
        // The work copy is rewritten only when its text differs, and this copy (not the source
        // manifest) is what aapt2 link and the test config use.
        writeIfChanged(manifest, manText);

        Path appRes = Paths.get(opt("res"));
        Path appFlat = flatDir.resolve("app.zip");
        // Unlike the libraries, the app's resources are compiled from scratch on every run.
        Files.deleteIfExists(appFlat);
        run(List.of(aapt2, "compile", "--dir", appRes.toString(), "-o", appFlat.toString()));

        Path rJava = Paths.get(opt("rJava"));
        Map<String, Long> committed = parseRJava(rJava); // "type/field" -> id
        Map<String, String> realNames = dottedNames(appRes, libs); // "type/Field_Name" -> "Field.Name"
        Path stableIds = work.resolve("stable-ids.txt");
        StringBuilder sb = new StringBuilder();
        // Each committed id becomes one stable-ids line, so aapt2 link assigns the same ids R.java
        // already holds. For example, committed "style/Theme_App" = 0x7f100001 with realNames
        // giving Theme.App produces "com.example:style/Theme.App = 0x7f100001". %08x keeps leading
        // zeros.
        for (Map.Entry<String, Long> e : committed.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/'));
            // With no dotted source name found, the R field name is used as the resource name
            // unchanged.
            String name = realNames.getOrDefault(e.getKey(), e.getKey().substring(type.length() + 1));
            sb.append(appPkg).append(':').append(type).append('/').append(name)
              .append(" = 0x").append(String.format("%08x", e.getValue())).append('\n');
        }
        writeIfChanged(stableIds, sb.toString());

        Path apk = work.resolve("resources.apk");
        Path rtxt = work.resolve("R.txt");
        // The default path is relative to the working directory. If that directory does not exist,
        // an empty one under work is used, so both -A and android_merged_assets still point at a
        // real directory.
        Path assets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
        if (!Files.isDirectory(assets)) {
            assets = work.resolve("assets");
            Files.createDirectories(assets);
        }
        // --auto-add-overlay lets the -R overlays add resources that nothing before them declared,
        // and not only override existing ones.
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "-I", fwApk.toString(),
                "--manifest", manifest.toString(), "--auto-add-overlay",
                "--stable-ids", stableIds.toString(), "--output-text-symbols", rtxt.toString(),
                "-A", assets.toString(), "-o", apk.toString()));
        // Libraries are added in overlayOrder and the app's flat zip goes last, so the app
        // overrides every library.
        for (Lib lib : libs) if (lib.flat != null) { link.add("-R"); link.add(lib.flat.toString()); }
        link.add("-R");
        link.add(appFlat.toString());
        run(link);

        // 4. committed R.java must match the linked table
        Map<String, Long> finalInts = new HashMap<>();
        Map<String, String> finalArrays = new HashMap<>();
        parseRTxt(rtxt, finalInts, finalArrays);
        List<String> bad = new ArrayList<>();
        // Strict unless the argument is exactly strictR=false.
        boolean strict = !"false".equals(opt.get("strictR"));
        int unwritten = 0;
        // Each committed id has three possible outcomes. It is counted as allowed when it is
        // absent and the check is not strict, reported when it is absent and the check is strict,
        // and reported when its value differs.
        for (Map.Entry<String, Long> e : committed.entrySet()) {
            Long got = finalInts.get(e.getKey());
            if (got == null && !strict) unwritten++;
            else if (got == null) bad.add(e.getKey() + " (0x" + Long.toHexString(e.getValue()) + ") is not a resource of the linked table (strictR=false allows this)");
            else if (!got.equals(e.getValue())) bad.add(e.getKey() + ": R.java has 0x" + Long.toHexString(e.getValue()) + ", table has 0x" + Long.toHexString(got));
        }
        // Styleable index fields appear in R.txt as plain int lines under "styleable/Name_attr",
        // so they are looked up in finalInts. A missing one is always reported, even when
        // strictR=false.
        for (Map.Entry<String, Long> e : parseRJava(rJava, true).entrySet()) {   // styleable indexes
            Long got = finalInts.get(e.getKey());
            if (got == null || !got.equals(e.getValue())) bad.add(e.getKey() + ": R.java has " + e.getValue() + ", table has " + got);
        }
        for (Map.Entry<String, String> e : parseRJavaArrays(rJava).entrySet()) {  // styleable arrays
            String got = finalArrays.get(e.getKey());
            // Both sides pass through normArray, so hex padding, decimal values and spacing do not
            // cause false differences.
            if (got == null || !normArray(got).equals(e.getValue())) bad.add(e.getKey() + ": R.java has {" + e.getValue() + "}, table has " + got);
        }
        if (unwritten > 0) System.out.println("[android-res] " + unwritten + " R.java fields have no resource (allowed: strictR=false)");
        if (!bad.isEmpty()) {
            System.err.println("[android-res] committed R.java does not match the linked resources:");
            bad.forEach(b -> System.err.println("  " + b));
            // Every difference is printed before the exit, so a single run shows the full list.
            System.exit(3);
        }

        // 5. library R classes
        Path gen = Paths.get(opt("genDir"));
        // The generated tree is wiped so that R classes for libraries no longer present do not
        // remain.
        deleteTree(gen);
        // TreeMaps at every level keep packages, inner classes and fields in sorted order, so the
        // generated source comes out the same on each run.
        Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>(); // pkg -> type -> field -> decl
        for (Lib lib : libs) {
            // Libraries that share the app's package are skipped because their symbols belong to
            // the app's committed R. Libraries without R.txt have no symbol list to copy.
            if (lib.pkg.equals(appPkg) || !Files.exists(lib.rtxt)) continue;
            for (String line : Files.readAllLines(lib.rtxt)) {
                // The limit of 4 keeps an int[] value such as "{ 0x0101, 0x0102 }" whole in p[3],
                // even though it contains spaces.
                String[] p = line.trim().split("\\s+", 4);
                if (p.length < 4) continue;
                String key = p[1] + "/" + p[2];
                String decl;
                if (p[0].equals("int[]")) {
                    String arr = finalArrays.get(key);
                    if (arr == null) continue;
                    // The array initializer is copied as the linked R.txt wrote it, braces
                    // included.
                    decl = "public static int[] " + p[2] + " = " + arr + ";";
                } else {
                    Long v = finalInts.get(key);
                    if (v == null) continue; // symbol of an older transitive version: not in this table
                    // Values always come from the linked table, not from the library's own R.txt,
                    // which holds its local ids.
                    decl = "public static int " + p[2] + " = 0x" + Long.toHexString(v) + ";";
                }
                // Libraries sharing a package merge into one R class. A symbol listed twice yields
                // the same declaration both times because both lookups hit the same linked table.
                byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : byPkg.entrySet()) {
            StringBuilder j = new StringBuilder("/* Generated by scripts/AndroidResources.java from the library's R.txt and the linked ids. */\n");
            j.append("package ").append(e.getKey()).append(";\n\npublic final class R {\n    private R() {}\n");
            for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
                j.append("    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
                for (String d : t.getValue().values()) j.append("        ").append(d).append('\n');
                j.append("    }\n");
            }
            j.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, j);
        }

        // 6. Robolectric test config
        Path tc = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        // Made absolute because the default assets path is relative.
        props.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPkg);
        try (Writer w = Files.newBufferedWriter(tc)) { props.store(w, "written by scripts/AndroidResources.java"); }

        System.out.printf("[android-res] %d libraries (%d jars unpacked now), %d with resources, %d library R classes, %d committed ids checked, %.1f s%n",
                libs.size(), copied, libs.stream().filter(l -> l.flat != null).count(), byPkg.size(), committed.size(),
                (System.nanoTime() - t0) / 1e9);
    }

    /**
     * name is the AAR file name without .aar, and it doubles as the unpacked directory name and
     * the flat zip name. rtxt may not exist, and flat is null when the AAR has no resources.
     */
    static class Lib { String name, pkg; Path dir, rtxt, flat; }

    // Libraries in resource overlay order: every library after the libraries it depends on (read
    // from the POMs that copy-dependencies puts next to the AARs), ties by name. aapt2 link gets
    // them as -R overlays in this order, so a library overrides its dependencies, like AGP.
    static final Pattern POM_DEP = Pattern.compile("<dependency>(.*?)</dependency>", Pattern.DOTALL);
    /**
     * Only the first artifactId in the searched text counts.
     */
    static final Pattern POM_ARTIFACT = Pattern.compile("<artifactId>\\s*([^<\\s]+)\\s*</artifactId>");

    /**
     * Reads each AAR's sibling POM to get its artifactId and the artifactIds it depends on, then
     * returns the unpacked directories in dependency-first order. The <dependencyManagement> and
     * <parent> blocks are removed first so their artifactIds are counted neither as the AAR's own
     * id nor as dependencies. Dependencies of every scope count, but those without a copied AAR
     * are skipped by visit. Without a POM, the file base name stands in as the artifactId and
     * there are no dependencies.
     */
    static List<Path> overlayOrder(Path files, Path unpacked) throws IOException {
        Map<String, Path> byArtifact = new TreeMap<>();   // artifactId -> unpacked dir
        Map<String, Set<String>> deps = new HashMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(files)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            // For example, "foo-1.2.0.aar" has the base "foo-1.2.0", the POM "foo-1.2.0.pom" and
            // the directory aar/foo-1.2.0.
            String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path pom = aar.resolveSibling(base + ".pom");
            String artifact = base;
            Set<String> d = new TreeSet<>();
            if (Files.exists(pom)) {
                String x = read(pom).replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", "")
                        .replaceAll("(?s)<parent>.*?</parent>", "");
                // The own artifactId is searched only before <dependencies>, so a dependency's
                // artifactId cannot be taken for it.
                String head = x.contains("<dependencies>") ? x.substring(0, x.indexOf("<dependencies>")) : x;
                Matcher am = POM_ARTIFACT.matcher(head);
                if (am.find()) artifact = am.group(1);
                Matcher m = POM_DEP.matcher(x);
                while (m.find()) {
                    Matcher da = POM_ARTIFACT.matcher(m.group(1));
                    if (da.find()) d.add(da.group(1));
                }
            }
            // If two AARs declare the same artifactId, the later one in file-name order replaces
            // the earlier one.
            byArtifact.put(artifact, unpacked.resolve(base));
            deps.put(artifact, d);
        }
        List<Path> out = new ArrayList<>();
        Set<String> done = new HashSet<>(), visiting = new HashSet<>();
        // Roots are visited in sorted artifactId order, which breaks ties between unrelated
        // libraries by name.
        for (String a : byArtifact.keySet()) visit(a, byArtifact, deps, done, visiting, out);
        if (opt.containsKey("verbose")) System.out.println("[android-res] overlay order: " + out.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining(" ")));
        return out;
    }

    /**
     * Depth-first post-order: all dependencies are added before the library itself. For example,
     * with a→b and b→c, the output is c, b, a. The visiting set breaks cycles, because a
     * dependency already on the current path returns at once. Artifacts that are already done or
     * have no AAR are skipped.
     */
    static void visit(String a, Map<String, Path> byArtifact, Map<String, Set<String>> deps, Set<String> done, Set<String> visiting, List<Path> out) {
        if (done.contains(a) || !byArtifact.containsKey(a) || !visiting.add(a)) return;
        for (String d : deps.getOrDefault(a, Set.of())) visit(d, byArtifact, deps, done, visiting, out);
        visiting.remove(a);
        done.add(a);
        out.add(byArtifact.get(a));
    }

    // ---------- AAR files -> directories (classes.jar, libs/*.jar, res/, R.txt, AndroidManifest.xml) ----------
    static void unpackAars(Path files, Path into) throws IOException {
        Files.createDirectories(into);
        List<Path> aars;
        try (Stream<Path> s = Files.list(files)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        Set<String> names = new HashSet<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            names.add(name);
            Path dir = into.resolve(name);
            Path done = dir.resolve(".unpacked");
            String key = aar.getFileName() + " " + Files.size(aar);   // file names carry the version
            if (Files.exists(done) && read(done).equals(key)) continue;
            // The directory is cleared before a re-unpack so that files from a previous version
            // cannot mix with the new ones.
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    boolean wanted = n.equals("classes.jar") || n.equals("R.txt") || n.equals("AndroidManifest.xml")
                            || (n.startsWith("libs/") && n.endsWith(".jar")) || n.startsWith("res/");
                    if (e.isDirectory() || !wanted) continue;
                    Path t = dir.resolve(n).normalize();
                    // An entry whose normalized path leaves the AAR's directory stops the build
                    // with an IOException.
                    if (!t.startsWith(dir)) throw new IOException("bad entry " + n + " in " + aar);
                    Files.createDirectories(t.getParent());
                    Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The key file is written last, so an unpack that was interrupted midway is redone on
            // the next run.
            Files.writeString(done, key);
        }
        // an AAR dropped from the pom (or replaced by another version) must not linger
        try (Stream<Path> s = Files.list(into)) {
            for (Path d : s.filter(Files::isDirectory).collect(Collectors.toList()))
                if (!names.contains(d.getFileName().toString())) deleteTree(d);
        }
    }

    // ---------- AAR classes: classes.jar and libs/*.jar of every unpacked AAR, unzipped into a classes dir ----------
    // A marker per AAR lists the files it put there, so a removed or replaced AAR's classes are removed too.
    static int extractClasses(Path aars, Path into, Path markers) throws IOException {
        Files.createDirectories(markers);
        int n = 0;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(aars)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        Set<String> names = new HashSet<>();
        for (Path d : dirs) {
            names.add(d.getFileName().toString());
            List<Path> jars = new ArrayList<>();
            if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
            if (Files.isDirectory(d.resolve("libs")))
                try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            Path marker = markers.resolve(d.getFileName().toString());
            String key = "key " + read(d.resolve(".unpacked"));
            if (Files.exists(marker)) {
                List<String> old = Files.readAllLines(marker);
                // Skipped only when the key is unchanged and the first listed file is still
                // present. An emptied classes directory therefore triggers a fresh copy even when
                // the key matches.
                if (!old.isEmpty() && old.get(0).equals(key) && (old.size() == 1 || Files.exists(into.resolve(old.get(1))))) continue;
            }
            StringBuilder list = new StringBuilder(key).append('\n');
            for (Path jar : jars) {
                try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        String name = e.getName();
                        // Directory entries, META-INF/ content and module-info.class are neither
                        // copied nor listed.
                        if (e.isDirectory() || name.startsWith("META-INF/") || name.equals("module-info.class")) continue;
                        Path t = into.resolve(name).normalize();
                        if (!t.startsWith(into)) throw new IOException("bad entry " + name + " in " + jar);
                        Files.createDirectories(t.getParent());
                        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
                        list.append(name).append('\n');
                    }
                }
                // Counts jars, not AARs. This is the "jars unpacked now" figure in the summary.
                n++;
            }
            Files.writeString(marker, list);
        }
        try (Stream<Path> s = Files.list(markers)) {
            for (Path m : s.collect(Collectors.toList())) {
                if (names.contains(m.getFileName().toString())) continue;
                List<String> old = Files.readAllLines(m);
                // The first line holds the key, not a file, so it is skipped. Math.min keeps an
                // empty marker from failing here.
                for (String f : old.subList(Math.min(1, old.size()), old.size())) Files.deleteIfExists(into.resolve(f));
                Files.delete(m);
            }
        }
        return n;
    }

    // ---------- resources.arsc: rewrite every type chunk in the format aapt2 v10 reads ----------
    // Newer framework tables use encodings aapt2 v10 (Android 10) does not know or mishandles:
    //  FLAG_SPARSE (0x01, (index, offset/4) pairs; v10's name lookup reads them as dense offsets and
    //  crashes), FLAG_OFFSET16 (0x02, Android 15: 16-bit offsets/4) and compact entries (entry flag
    //  0x08, Android 15: key, type and data in 8 bytes). Each type chunk is rewritten with dense
    //  32-bit offsets and full entries; everything else is copied unchanged.
    static final int FLAG_SPARSE = 0x01, FLAG_OFFSET16 = 0x02, ENTRY_COMPLEX = 0x0001, ENTRY_COMPACT = 0x0008;

    /**
     * Rewrites a whole table. The table header is copied as is, and each top-level chunk is then
     * handled in turn. Chunks other than 0x0200 are copied whole. A 0x0200 chunk is rebuilt from
     * its sub-chunks: 0x0201 chunks are replaced by denseType output, and every other sub-chunk is
     * copied. The output buffer starts at three times the input size because dense offsets and
     * expanded entries make the table larger.
     */
    static byte[] normalizeArsc(byte[] in) {
        ByteBuffer b = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
        int tableHeader = b.getShort(2) & 0xffff, tableSize = b.getInt(4);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3);
        out.write(in, 0, tableHeader);
        int o = tableHeader;
        while (o < tableSize) {
            int type = b.getShort(o) & 0xffff, hs = b.getShort(o + 2) & 0xffff, size = b.getInt(o + 4);
            if (type != 0x0200) { out.write(in, o, size); o += size; continue; }
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            Map<Integer, Integer> specCount = new HashMap<>();
            int p = o + hs;
            while (p < o + size) {
                int ct = b.getShort(p) & 0xffff, cs = b.getInt(p + 4);
                // A 0x0202 sub-chunk records, per type id (the byte at +8), the entry count stored
                // at +12. A 0x0201 chunk with the same id needs this count to size its dense
                // offset array, so the 0x0202 chunk must come before it. Otherwise the lookup
                // returns null and unboxing throws.
                if (ct == 0x0202) specCount.put(in[p + 8] & 0xff, b.getInt(p + 12));
                if (ct == 0x0201) {
                    byte[] t = denseType(in, b, p, specCount.get(in[p + 8] & 0xff));
                    pkg.write(t, 0, t.length);
                } else {
                    pkg.write(in, p, cs);
                }
                p += cs;
            }
            byte[] header = Arrays.copyOfRange(in, o, o + hs);
            // The copied chunk header gets a new total size, namely its header plus the rebuilt
            // body. No other header field changes.
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, hs + pkg.size());
            out.write(header, 0, header.length);
            out.write(pkg.toByteArray(), 0, pkg.size());
            o += size;
        }
        byte[] res = out.toByteArray();
        // The table's overall size field is patched last, once the final length is known.
        ByteBuffer.wrap(res).order(ByteOrder.LITTLE_ENDIAN).putInt(4, res.length);
        return res;
    }

    /**
     * Rebuilds one type chunk. p is its offset in the input and full is the entry count from its
     * 0x0202 chunk. Step one decodes the old offset table into old[], where each index maps to an
     * offset relative to the entries start and -1 means no entry. Step two copies each entry once,
     * expanding compact ones. Step three writes a chunk with full 32-bit offsets followed by the
     * new entries.
     */
    static byte[] denseType(byte[] in, ByteBuffer b, int p, int full) {
        int chs = b.getShort(p + 2) & 0xffff, flags = in[p + 9] & 0xff, n = b.getInt(p + 12), start = b.getInt(p + 16);
        int[] old = new int[full];                                   // entry index -> old offset, -1 = none
        Arrays.fill(old, -1);
        for (int i = 0; i < n; i++) {
            // A sparse chunk holds n pairs of a 16-bit index and a 16-bit offset/4. For example,
            // the pair (5, 3) sets old[5] = 12, and indexes not listed stay -1.
            if ((flags & FLAG_SPARSE) != 0) {
                old[b.getShort(p + chs + 4 * i) & 0xffff] = (b.getShort(p + chs + 4 * i + 2) & 0xffff) * 4;
            } else if ((flags & FLAG_OFFSET16) != 0) {
                // With 16-bit offsets, 0xffff means no entry and any other value is multiplied by
                // 4. For example, 0x0010 becomes 64.
                int v = b.getShort(p + chs + 2 * i) & 0xffff;
                old[i] = v == 0xffff ? -1 : v * 4;
            } else {
                old[i] = b.getInt(p + chs + 4 * i);                  // 0xffffffff = -1 = none
            }
        }
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        // Several indexes may point at one old entry. They all receive the single new offset of
        // the first copy, so the data is not duplicated.
        Map<Integer, Integer> moved = new HashMap<>();                // shared entries stay shared
        int[] offs = new int[full];
        for (int i = 0; i < full; i++) {
            if (old[i] == -1) { offs[i] = -1; continue; }
            Integer done = moved.get(old[i]);
            if (done != null) { offs[i] = done; continue; }
            int e = p + start + old[i];
            int eflags = b.getShort(e + 2) & 0xffff;
            offs[i] = entries.size();
            moved.put(old[i], offs[i]);
            if ((eflags & ENTRY_COMPACT) != 0) {                     // key16, flags(+type<<8), data
                ByteBuffer x = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                // A compact entry (16-bit key at e, flags at e+2 with the value type in the high
                // byte, data at e+4) is written out as a 16-byte full entry. The first 8 bytes are
                // an entry header with size 8, the flags without the compact bit, and a 32-bit
                // key. The last 8 bytes are a value with size 8, a zero byte, the type byte and
                // the data.
                x.putShort((short) 8).putShort((short) (eflags & 0xff & ~ENTRY_COMPACT)).putInt(b.getShort(e) & 0xffff);
                x.putShort((short) 8).put((byte) 0).put((byte) (eflags >>> 8)).putInt(b.getInt(e + 4));
                entries.write(x.array(), 0, 16);
            } else {
                int esize = b.getShort(e) & 0xffff;
                // A complex entry is its header plus count×12 bytes of map items, with the count
                // at e+12. For example, esize 16 and 3 items give 52 bytes. A simple entry is its
                // header plus a value whose size is the 16-bit field at e+esize, for example 8+8 =
                // 16.
                int len = (eflags & ENTRY_COMPLEX) != 0 ? esize + b.getInt(e + 12) * 12 : esize + (b.getShort(e + esize) & 0xffff);
                entries.write(in, e, len);
            }
        }
        // The new entries start right after the copied header and one 32-bit offset per index. For
        // example, a 76-byte header with 10 entries puts the entries at 116.
        int newStart = chs + 4 * full;
        ByteBuffer nb = ByteBuffer.allocate(newStart + entries.size()).order(ByteOrder.LITTLE_ENDIAN);
        nb.put(in, p, chs);
        // Only the sparse and offset16 bits are cleared. Other flag bits and the rest of the
        // copied header, such as the configuration, stay as they were.
        nb.put(9, (byte) (flags & ~(FLAG_SPARSE | FLAG_OFFSET16)));
        nb.putInt(4, newStart + entries.size());
        nb.putInt(12, full);
        nb.putInt(16, newStart);
        nb.position(chs);
        // -1 is written as 0xffffffff, which marks a missing entry in the dense format.
        for (int v : offs) nb.putInt(v);
        nb.put(entries.toByteArray());
        return nb.array();
    }

    // ---------- <macro> expansion (material >= 1.6 uses them; aapt2 v10 does not) ----------
    static final Pattern MACRO = Pattern.compile("[ \\t]*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * A single .xml file containing "<macro" anywhere under res/ is enough to send the whole
     * directory through expandMacros.
     */
    static boolean containsMacro(Path res) throws IOException {
        for (Path f : filesUnder(res)) if (f.toString().endsWith(".xml") && read(f).contains("<macro")) return true;
        return false;
    }

    static void expandMacros(Path res, Path out) throws IOException {
        deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files = filesUnder(res);
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // Each pass expands one more level of nesting, and unknown names are kept because where is
        // null. After five passes, a chain that is still deeper keeps its @macro/ text, and expand
        // inserts it into files as is because replacements are not rescanned.
        for (int pass = 0; pass < 5; pass++) // macros may point at macros
            for (Map.Entry<String, String> e : macros.entrySet()) e.setValue(expand(e.getValue(), macros, null));
        for (Path f : files) {
            Path t = out.resolve(res.relativize(f).toString());
            Files.createDirectories(t.getParent());
            if (f.toString().endsWith(".xml")) {
                String s = read(f);
                // Files without the word "macro" are written unchanged. An undefined reference in
                // a file stops the build and names that file.
                if (s.contains("macro")) s = expand(MACRO.matcher(s).replaceAll(""), macros, f);
                Files.writeString(t, s);
            } else {
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * quoteReplacement makes '$' and '\' in macro text literal. When where is null, an unknown
     * reference is kept as written. Otherwise it throws, naming the file.
     */
    static String expand(String s, Map<String, String> macros, Path where) {
        Matcher m = MACRO_REF.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = macros.get(m.group(1));
            if (v == null) {
                if (where == null) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
                throw new IllegalStateException("undefined @macro/" + m.group(1) + " in " + where);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------- R.java / R.txt ----------
    static final Pattern R_CLASS = Pattern.compile("\\bclass\\s+(\\w+)\\s*\\{");

    // inner classes of R (type -> body), found by brace matching (arrays may span lines)
    static Map<String, String> rClasses(Path rJava) throws IOException {
        String src = read(rJava).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
        Map<String, String> out = new LinkedHashMap<>();
        Matcher top = R_CLASS.matcher(src);
        if (!top.find()) return out;                      // class R {
        Matcher c = R_CLASS.matcher(src);
        int from = top.end();
        while (c.find(from)) {
            int depth = 1, i = c.end();
            for (; i < src.length() && depth > 0; i++) {
                if (src.charAt(i) == '{') depth++;
                else if (src.charAt(i) == '}') depth--;
            }
            out.put(c.group(1), src.substring(c.end(), i - 1));
            from = i;
        }
        return out;
    }

    /**
     * Matches int fields with hex or decimal values, whether final or not. int[] fields never
     * match because "int" must be followed by whitespace.
     */
    static final Pattern R_FIELD = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

    /**
     * Accepts both "= { … }" and "= new int[] { … }". The body cannot contain '}', so each match
     * covers exactly one array.
     */
    static final Pattern R_ARRAY = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\[\\]\\s+(\\w+)\\s*=\\s*(?:new\\s+int\\[\\]\\s*)?\\{([^}]*)\\}\\s*;");

    static Map<String, Long> parseRJava(Path rJava) throws IOException { return parseRJava(rJava, false); }

    // styleable=false: resource ids ("type/name" -> id). styleable=true: "styleable/Name" -> array
    // (as "{ 0x.., .. }" normalised) and "styleable/Name_attr" -> index, for the consistency check.
    static Map<String, Long> parseRJava(Path rJava, boolean styleable) throws IOException {
        Map<String, Long> out = new TreeMap<>();
        if (!Files.exists(rJava)) return out;
        for (Map.Entry<String, String> c : rClasses(rJava).entrySet()) {
            if (c.getKey().equals("styleable") != styleable) continue;
            Matcher f = R_FIELD.matcher(c.getValue());
            while (f.find()) out.put(c.getKey() + "/" + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    /**
     * Returns "styleable/Name" → normalized array body, or an empty map when the file or the
     * styleable class is absent.
     */
    static Map<String, String> parseRJavaArrays(Path rJava) throws IOException {
        Map<String, String> out = new TreeMap<>();
        if (!Files.exists(rJava)) return out;
        String body = rClasses(rJava).get("styleable");
        if (body == null) return out;
        Matcher f = R_ARRAY.matcher(body);
        while (f.find()) out.put("styleable/" + f.group(1), normArray(f.group(2)));
        return out;
    }

    /**
     * Braces, spaces, empty items and the choice of hex or decimal all normalize away. For
     * example, "{ 0x7f040001, 16842964 }" becomes "0x7f040001,0x10100d4".
     */
    static String normArray(String body) {
        return Arrays.stream(body.replace("{", "").replace("}", "").split(","))
                .map(String::trim).filter(x -> !x.isEmpty()).map(x -> "0x" + Long.toHexString(Long.decode(x)))
                .collect(Collectors.joining(","));
    }

    /**
     * Lines look like "int type name value". Lines with fewer than four tokens are skipped. int[]
     * values are stored as their raw "{ … }" text, and everything else is decoded, so "int
     * styleable View_x 0" lands in ints as "styleable/View_x" = 0.
     */
    static void parseRTxt(Path rtxt, Map<String, Long> ints, Map<String, String> arrays) throws IOException {
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) arrays.put(p[1] + "/" + p[2], p[3]);
            else ints.put(p[1] + "/" + p[2], Long.decode(p[3]));
        }
    }

    // R field names use '_' where a value resource name has '.', e.g. style Theme.App -> Theme_App.
    static final Pattern VALUE_NAME = Pattern.compile("<(\\w[\\w-]*)\\b[^>]*?\\bname=\"([^\"]*\\.[^\"]*)\"[^>]*>");
    static final Pattern TYPE_ATTR = Pattern.compile("\\btype=\"(\\w+)\"");

    /**
     * Maps an R field key back to the dotted resource name, scanning values* folders of the app
     * and of libraries with resources. <item> uses its type attribute, *-array tags count as
     * "array", declare-styleable is skipped, and any other tag names the type itself. For example,
     * <style name="Theme.App"> gives "style/Theme_App" → "Theme.App".
     */
    static Map<String, String> dottedNames(Path appRes, List<Lib> libs) throws IOException {
        Map<String, String> out = new HashMap<>();
        List<Path> dirs = new ArrayList<>();
        dirs.add(appRes);
        for (Lib l : libs) if (l.flat != null) dirs.add(l.dir.resolve("res"));
        for (Path d : dirs) {
            for (Path f : filesUnder(d)) {
                if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
                Matcher m = VALUE_NAME.matcher(read(f));
                while (m.find()) {
                    String tag = m.group(1), type;
                    Matcher ta = TYPE_ATTR.matcher(m.group());
                    if (tag.equals("item") && ta.find()) type = ta.group(1);
                    else if (tag.endsWith("-array")) type = "array";
                    else if (tag.equals("declare-styleable")) continue;
                    else type = tag;
                    out.put(type + "/" + m.group(2).replace('.', '_'), m.group(2));
                }
            }
        }
        return out;
    }

    // ---------- small helpers ----------
    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            System.err.println("[android-res] cannot run " + cmd.get(0) + " (" + e.getMessage() + "): install it with 'apt-get install aapt' (Debian's aapt2 v10), or pass -Daapt2=/path/to/aapt2");
            System.exit(2);
            return;
        }
        String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt2 v10 warns once per run about the framework table ("Unknown chunk type '200'"): harmless
        String shown = outText.lines().filter(l -> !l.contains("Unknown chunk type")).collect(Collectors.joining("\n"));
        if (rc != 0) {
            System.err.println("[android-res] failed (" + rc + "): " + String.join(" ", cmd));
            System.err.println(shown);
            System.exit(rc);
        }
        if (!shown.isBlank() && opt.containsKey("verbose")) System.out.println(shown);
    }

    /**
     * False when out is missing, and true when no input has a later modification time; equal times
     * count as current. An empty input list gives true whenever out exists.
     */
    static boolean upToDate(Path out, List<Path> inputs) throws IOException {
        if (!Files.exists(out)) return false;
        FileTime t = Files.getLastModifiedTime(out);
        for (Path i : inputs) if (Files.getLastModifiedTime(i).compareTo(t) > 0) return false;
        return true;
    }

    /**
     * Only regular files are returned, sorted so that callers process them in the same order on
     * every run. A missing directory makes Files.walk throw.
     */
    static List<Path> filesUnder(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static boolean hasFiles(Path d) throws IOException { return !filesUnder(d).isEmpty(); }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    /**
     * An identical file is left untouched, including its modification time. toAbsolutePath ensures
     * getParent is not null for a bare file name.
     */
    static void writeIfChanged(Path p, String s) throws IOException {
        if (Files.exists(p) && read(p).equals(s)) return;
        Files.createDirectories(p.toAbsolutePath().getParent());
        Files.writeString(p, s);
    }

    /**
     * Writes an uncompressed entry. ZipOutputStream requires size, compressed size and CRC to be
     * set before putNextEntry for a STORED entry.
     */
    static void put(ZipOutputStream z, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        e.setCrc(crc.getValue());
        z.putNextEntry(e);
        z.write(data);
        z.closeEntry();
    }

    /**
     * Reverse path order deletes children before their parent directories. A missing path is a
     * no-op.
     */
    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
