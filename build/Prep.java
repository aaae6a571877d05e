/*
 * Turns the AAR lists into what a plain JVM build needs to run Robolectric tests. main handles
 * main-scope AARs before test-scope ones; unpack copies each archive's jars into the class folder
 * and its res and manifest under target/aars, and a stamp file makes later runs skip it. While it
 * goes, main gathers non-empty res folders, library packages and the test AARs' application
 * contents. Those contents are spliced into a copy of the app manifest. One aapt run then compiles
 * everything into R sources and resources.ap_, the R files are patched, and the properties file is
 * written last, after aapt has succeeded.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Stands in for the Android Gradle plugin (JDK only; run by Maven in generate-sources, from the project root).
 * Unzips each AAR listed in target/aar-main.txt / aar-test.txt (classes into target/classes or target/test-classes;
 * res and manifest into target/aars), runs Debian's aapt (v1) once for R of every package and target/resources.ap_
 * (assets inside), and writes the test_config.properties Robolectric reads.
 */
public class Prep {
    /**
     * Substituted for ${applicationId} in the merged test components and written as
     * android_custom_package, so both name the same package.
     */
    static final String PKG = "com.example.configuradorcameras";
    /**
     * Given to aapt with -I so references to android: attributes, styles and resources resolve
     * against the platform resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Absolute, so every path built from it is absolute, including the ones handed to aapt and
        // the ones stored in the properties file.
        Path t = Paths.get("target").toAbsolutePath();
        // The res folder of each AAR that has resources, in list order; each one becomes an extra
        // -S argument to aapt.
        List<Path> res = new ArrayList<>();
        // Distinct manifest packages of those AARs, later joined with ':' for --extra-packages so
        // aapt also writes an R class for each library package.
        List<String> pkgs = new ArrayList<>();
        // Inner contents of every test AAR's application element, concatenated, then inserted into
        // the merged manifest.
        StringBuilder testComponents = new StringBuilder();
        // Main is handled before test, so main AARs' res folders come before test AARs' folders in
        // the aapt command.
        for (String scope : new String[]{"main", "test"}) {
            Path classes = t.resolve(scope.equals("main") ? "classes" : "test-classes");
            // Each list file holds AAR paths joined by the platform path separator. trim drops a
            // trailing newline, and an empty file splits into a single empty string, which the
            // next line skips.
            for (String aar : Files.readString(t.resolve("aar-" + scope + ".txt")).trim().split(File.pathSeparator)) {
                if (aar.isEmpty()) continue;
                // The folder and stamp name is the file name without .aar, e.g. /repo/lib-a.aar
                // gives target/aars/lib-a and the stamp .aar-lib-a.
                String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
                Path dir = t.resolve("aars").resolve(name);
                // The stamp sits in the class folder, so deleting that folder unpacks every AAR of
                // the scope again on the next run.
                Path stamp = classes.resolve(".aar-" + name);
                if (!Files.exists(stamp)) {
                    unpack(Paths.get(aar), dir, classes);
                    // An AAR without jars copies nothing into classes, so the folder is created
                    // here before the stamp is written into it.
                    Files.createDirectories(classes);
                    // The stamp's content is the AAR path, but only its existence is checked on
                    // later runs.
                    Files.writeString(stamp, aar);
                }
                Path manifest = dir.resolve("AndroidManifest.xml");
                // With no manifest the text is empty: no package is recorded and no test
                // components are found for that AAR.
                String xml = Files.exists(manifest) ? Files.readString(manifest) : "";
                Path r = dir.resolve("res");
                // A package is recorded only for an AAR whose res folder has at least one entry,
                // so aapt gets no -S or R class for libraries without resources.
                if (Files.isDirectory(r) && r.toFile().list().length > 0) {
                    res.add(r);
                    // Takes the first package="..." attribute in the manifest text; a package seen
                    // in an earlier AAR is not added twice.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
                }
                // Robolectric (binary resources) resolves activities from the compiled manifest: merge the test AARs'.
                Matcher app = Pattern.compile("<application(?:\\s[^>]*[^/])?>(.*)</application>", Pattern.DOTALL).matcher(xml);
                // The greedy group spans from the first application start tag to the last closing
                // tag. A self-closing <application/> does not match, because the optional
                // attribute part must end on a character other than '/'.
                if (scope.equals("test") && app.find()) testComponents.append(app.group(1));
            }
        }
        // Inserts the test components just before </application>, after removing each
        // tools:name="value" attribute with its leading whitespace and replacing ${applicationId}
        // with PKG, e.g. ' tools:ignore="X"' disappears entirely.
        String manifest = Files.readString(Paths.get("src/main/AndroidManifest.xml")).replace("</application>",
                testComponents.toString().replaceAll("\\s+tools:\\w+=\"[^\"]*\"", "")
                        .replace("${applicationId}", PKG) + "</application>");
        // This one file is compiled by aapt and also named in the properties file, so the resource
        // package and the manifest Robolectric reads agree.
        Path merged = t.resolve("manifest/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        Files.writeString(merged, manifest);

        Path rDir = t.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m puts R.java in package subfolders under -J, -f overwrites an existing resources.ap_,
        // and --auto-add-overlay lets later -S folders add resources that the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", FRAMEWORK, "-J", rDir.toString(),
                "-F", t.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        // One -S per gathered library res folder, after src/main/res.
        for (Path r : res) cmd.addAll(List.of("-S", r.toString()));
        // Assets are packed into resources.ap_ only when src/main/assets exists.
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        // With no library packages this passes an empty string as the value.
        cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        // inheritIO shows aapt's output in the build log; a non-zero exit stops here, before R
        // files are patched or the properties are written.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The lStar attribute was dropped from core's styleable (unknown to aapt's framework-res):
        // point the android: index ContextCompat reads at the app attribute's index.
        try (var files = Files.walk(rDir)) {
            for (Path f : files.filter(p -> p.toString().endsWith("R.java")).toList()) {
                String src = Files.readString(f);
                Matcher m = Pattern.compile("int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(src);
                // Skipped when the field is already present, so running the build again leaves an
                // already patched R.java unchanged.
                if (m.find() && !src.contains("ColorStateListItem_android_lStar")) {
                    // Appends the new field right after the matched declaration, e.g. "int
                    // ColorStateListItem_lStar = 4;" gains " public static final int
                    // ColorStateListItem_android_lStar = 4;".
                    Files.writeString(f, src.replace(m.group(), m.group() + " public static final int ColorStateListItem_android_lStar = " + m.group(1) + ";"));
                }
            }
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test classpath, so
        // it is written into test-classes.
        Path config = t.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", merged.toString());
        p.setProperty("android_resource_apk", t.resolve("resources.ap_").toString());
        p.setProperty("android_custom_package", PKG);
        // Properties.store escapes characters such as ':' and '\' in the stored paths as the
        // properties format requires.
        try (Writer w = Files.newBufferedWriter(config)) { p.store(w, null); }
    }

    /** classes.jar and libs/*.jar go into the class folder; res (with aapt v1 fixes) and the manifest into dir. */
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        // Each file entry is either a jar, whose classes are extracted into classes, or a res or
        // manifest file copied under dir; all other entries are ignored.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // && binds tighter than ||: the condition is classes.jar, or any .jar under libs/.
                if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Directories, module descriptors and multi-release copies are
                            // skipped, so only the base copy of each class lands in the flat
                            // folder.
                            if (c.isDirectory() || cn.endsWith("module-info.class") || cn.startsWith("META-INF/versions/")) continue;
                            Path out = classes.resolve(cn);
                            Files.createDirectories(out.getParent());
                            // The nested stream ends at the current entry, so copy reads just that
                            // class; REPLACE_EXISTING lets a later jar's class overwrite one of
                            // the same name.
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    byte[] b = zip.getInputStream(e).readAllBytes();
                    // Only XML under values folders is rewritten; layouts, drawables and the
                    // manifest are copied byte for byte.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        // aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
                        b = new String(b, "UTF-8").replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                    }
                    // Files.write truncates an existing file, so unpacking again replaces old
                    // output.
                    Files.write(out, b);
                }
            }
        }
    }
}
