import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build steps that Maven has no plugin for, run as a single-file Java program
 * (java build/PrepareAndroid.java BASEDIR), so it needs nothing but the JDK, aapt and gcc.
 *
 * Input: AAR files copied by maven-dependency-plugin:copy-dependencies into target/aar/main/*.aar
 * (compile/runtime scope) and target/aar/test/*.aar (test scope only); unpacked here into target/aar/unpacked.
 *
 *  1. extracts classes.jar (+ libs/*.jar) of main AARs into target/classes and of test AARs into
 *     target/test-classes, so javac and surefire see them;
 *  2. rewrites aapt2-only syntax in AAR resources (<id name=".."/> -> <item type="id" .../>);
 *  3. merges the app manifest with every AAR manifest (permissions + application children);
 *  4. runs aapt (API 29 framework-res) over app res + AAR res -> R.java for the app package and
 *     every library package with resources (--extra-packages) + target/android/resources.ap_;
 *  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric;
 *  6. compiles every stubs/native/NAME.c into target/native/libNAME.so (JNI stand-ins);
 *  7. makes target/stub.p12, the key of the server stand-in (stubs/server), which the tests trust.
 */
public class PrepareAndroid {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    // Normalized so that the dest paths derived from it match the normalized entry paths in
    // unzip's startsWith check.
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    String frameworkRes = System.getProperty("android.framework.res",
        "/usr/share/android-framework-res/framework-res.apk");
    String aapt = System.getProperty("aapt", "aapt");
    // This must be a Linux JDK: gcc takes the JNI headers from include and include/linux, and
    // keytool comes from bin.
    String javaHome = System.getProperty("jdk.home", System.getProperty("java.home"));

    Path target = base.resolve("target");
    Path mainAars = target.resolve("aar/main");
    Path testAars = target.resolve("aar/test");
    Path out = target.resolve("android");
    Path gen = target.resolve("generated-sources/aapt");
    Files.createDirectories(out);
    Files.createDirectories(target.resolve("classes"));
    Files.createDirectories(target.resolve("test-classes"));

    List<Path> main = unpackAars(mainAars, target.resolve("aar/unpacked/main"));
    List<Path> test = unpackAars(testAars, target.resolve("aar/unpacked/test"));
    // the test-scope copy holds every AAR of the test classpath: keep only the test-only ones
    Set<String> mainNames = main.stream().map(d -> d.getFileName().toString()).collect(Collectors.toSet());
    // Matched by AAR file name without .aar, so the same artifact under another file name stays in
    // both lists.
    test.removeIf(d -> mainNames.contains(d.getFileName().toString()));

    // 1. classes
    for (Path aar : main) extractJars(aar, target.resolve("classes"));
    for (Path aar : test) extractJars(aar, target.resolve("test-classes"));

    // 2.+3. resources and manifest
    Path appManifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    List<String> resDirs = new ArrayList<>();
    if (Files.isDirectory(appRes)) resDirs.add(appRes.toString());
    // Keeps first-seen order and drops packages shared by several AARs; with the AARs sorted, the
    // --extra-packages value is the same on every run.
    LinkedHashSet<String> extraPackages = new LinkedHashSet<>();
    List<Path> libManifests = new ArrayList<>();
    for (Path aar : main) {
      Path res = aar.resolve("res");
      // A res directory without any regular file is neither rewritten nor passed to aapt.
      if (Files.isDirectory(res) && hasFiles(res)) {
        fixResources(res);
        resDirs.add(res.toString());
      }
      Path m = aar.resolve("AndroidManifest.xml");
      if (Files.exists(m)) {
        libManifests.add(m);
        Path rtxt = aar.resolve("R.txt");
        // Only libraries with a non-empty R.txt get an R class; their manifests are merged either
        // way.
        if (Files.exists(rtxt) && Files.size(rtxt) > 0) extraPackages.add(packageOf(m));
      }
    }
    String appPackage = packageOf(appManifest);
    // aapt -m already writes R for the manifest package, which is the app's.
    extraPackages.remove(appPackage);
    Path merged = out.resolve("AndroidManifest.xml");
    mergeManifests(appManifest, libManifests, appPackage, merged);

    // 4. aapt
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = out.resolve("resources.ap_");
    // Removed first so a failed aapt run cannot leave an old resources.ap_ behind.
    Files.deleteIfExists(apk);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", merged.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
    // Kept for rerunning by hand; the arguments are joined with spaces and not quoted.
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    // Throws on a non-zero exit, so the Robolectric config is written only after aapt succeeded.
    run(cmd, base);

    // 5. Robolectric build-system config (read by RobolectricTestRunner / DefaultManifestFactory)
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", merged.toString());
    p.setProperty("android_resource_apk", apk.toString());
    p.setProperty("android_custom_package", appPackage);
    try (Writer w = Files.newBufferedWriter(cfg, StandardCharsets.UTF_8)) { p.store(w, "generated by build/PrepareAndroid.java"); }

    // 6. JNI stand-ins
    Path cdir = base.resolve("stubs/native");
    Path nativeOut = target.resolve("native");
    Files.createDirectories(nativeOut);
    if (Files.isDirectory(cdir)) {
      try (Stream<Path> s = Files.list(cdir)) {
        // Sorted for a fixed build order; foo.c becomes libfoo.so.
        for (Path c : s.filter(f -> f.toString().endsWith(".c")).sorted().collect(Collectors.toList())) {
          String name = c.getFileName().toString().replaceFirst("\\.c$", "");
          Path so = nativeOut.resolve("lib" + name + ".so");
          run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include",
              "-I" + javaHome + "/include/linux", "-o", so.toString(), c.toString()), base);
        }
      }
    }
    // 7. key for the HTTPS server stand-in
    Path p12 = target.resolve("stub.p12");
    // Made once and then kept, so the certificate the tests trust stays the same across builds;
    // delete the file to get a new key.
    if (!Files.exists(p12)) {
      // 36500 days is about 100 years. The SAN matches the host name service.example, and anything
      // reading the store needs this store password.
      run(List.of(javaHome + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
          "-validity", "36500", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example",
          "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "changeit"), base);
    }
    System.out.println("[PrepareAndroid] " + main.size() + " main AARs, " + test.size() + " test AARs, "
        + (resDirs.size()) + " res dirs, R packages: " + appPackage + " + " + extraPackages.size());
  }

  /**
   * Clears dest first, so AARs gone from aarDir leave nothing behind; a missing aarDir gives an
   * empty list. The list is mutable because main removes entries from it.
   */
  static List<Path> unpackAars(Path aarDir, Path dest) throws IOException {
    deleteTree(dest);
    List<Path> result = new ArrayList<>();
    if (!Files.isDirectory(aarDir)) return result;
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    for (Path aar : aars) {
      Path d = dest.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      unzip(aar, d, false);
      result.add(d);
    }
    return result;
  }

  /**
   * With classesOnly, META-INF entries and module-info.class are skipped; otherwise each jar's
   * copy would overwrite the previous one in the shared output directory.
   */
  static void unzip(Path zip, Path dest, boolean classesOnly) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (classesOnly && (n.startsWith("META-INF/") || n.equals("module-info.class"))) continue;
        Path f = dest.resolve(n).normalize();
        // Entries whose path leads outside dest after normalization, e.g. "../x", are skipped.
        if (!f.startsWith(dest)) continue;
        Files.createDirectories(f.getParent());
        // A file already present is replaced, so when several jars hold the same entry, the one
        // unpacked last wins.
        Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static boolean hasFiles(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void extractJars(Path aar, Path dest) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
    Path libs = aar.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) { s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    }
    for (Path jar : jars) unzip(jar, dest, true);
  }

  /** aapt (v1) does not know the aapt2 shorthand <id name="x"/> used by newer AARs. */
  static void fixResources(Path res) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(f -> Files.isRegularFile(f) && f.getParent().getFileName().toString().startsWith("values")
          && f.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path f : files) {
      String t = Files.readString(f, StandardCharsets.UTF_8);
      // Matches <id name="x"/> and <id name="x"></id> only when name is the sole attribute; either
      // form becomes <item type="id" name="x"/>.
      String u = t.replaceAll("<id\\s+name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                  .replaceAll("<id\\s+name=\"([^\"]*)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
      if (!u.equals(t)) Files.writeString(f, u, StandardCharsets.UTF_8);
    }
  }

  static DocumentBuilder builder() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder();
  }

  static String packageOf(Path manifest) throws Exception {
    // Gives "" when the manifest has no package attribute.
    return builder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
  }

  static String androidName(Element e) { return e.getAttributeNS(ANDROID_NS, "name"); }

  static List<Element> children(Element parent, String tag) {
    List<Element> r = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) r.add((Element) n);
    }
    return r;
  }

  /** Minimal manifest merger: good enough for Robolectric and aapt, not a full AGP merger. */
  static void mergeManifests(Path app, List<Path> libs, String appPackage, Path out) throws Exception {
    Document doc = builder().parse(app.toFile());
    Element root = doc.getDocumentElement();
    Element appEl = children(root, "application").stream().findFirst().orElseGet(() -> {
      Element a = doc.createElement("application"); root.appendChild(a); return a; });
    for (Path lib : libs) {
      Document ld = builder().parse(lib.toFile());
      Element lroot = ld.getDocumentElement();
      String libPackage = lroot.getAttribute("package");
      for (Element e : children(lroot, null)) {
        String tag = e.getTagName();
        if (tag.equals("uses-permission") || tag.equals("uses-feature") || tag.equals("permission")
            || tag.equals("uses-permission-sdk-23")) {
          // Deduplicated by android:name; elements without one are always copied.
          if (!hasChild(root, tag, androidName(e))) root.insertBefore(importClean(doc, e, appPackage, libPackage), appEl);
        } else if (tag.equals("queries")) {
          root.insertBefore(importClean(doc, e, appPackage, libPackage), appEl);
        } else if (tag.equals("application")) {
          for (Element c : children(e, null)) {
            Element imported = importClean(doc, c, appPackage, libPackage);
            Element existing = findChild(appEl, imported.getTagName(), androidName(imported));
            if (existing == null) {
              appEl.appendChild(imported);
            } else { // e.g. androidx.startup.InitializationProvider declared by several libraries
              for (Element sub : children(imported, null)) {
                // Only meta-data is deduplicated by name; other children, such as intent-filter,
                // are appended even when equal.
                if (sub.getTagName().equals("meta-data") && findChild(existing, "meta-data", androidName(sub)) != null) continue;
                existing.appendChild(sub.cloneNode(true));
              }
            }
          }
        }
      }
    }
    stripTools(root);
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
  }

  static boolean hasChild(Element parent, String tag, String name) { return findChild(parent, tag, name) != null; }

  static Element findChild(Element parent, String tag, String name) {
    // An empty or missing name never matches, so unnamed elements never count as duplicates.
    if (name == null || name.isEmpty()) return null;
    for (Element c : children(parent, tag)) if (name.equals(androidName(c))) return c;
    return null;
  }

  static Element importClean(Document doc, Element e, String appPackage, String libPackage) {
    Element c = (Element) doc.importNode(e, true);
    fixNode(c, appPackage, libPackage);
    return c;
  }

  /**
   * Replaces ${applicationId} in every attribute with the app package. Component names are
   * qualified by the library package: ".Foo" and "Foo" become "lib.pkg.Foo", while "a.Foo" is
   * kept. This applies to all descendants.
   */
  static void fixNode(Element e, String appPackage, String libPackage) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String v = a.getValue();
      if (v.contains("${applicationId}")) a.setValue(v.replace("${applicationId}", appPackage));
    }
    String tag = e.getTagName();
    if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(tag)) {
      String n = androidName(e);
      if (n.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:name", libPackage + n);
      else if (!n.isEmpty() && !n.contains(".")) e.setAttributeNS(ANDROID_NS, "android:name", libPackage + "." + n);
    }
    for (Element c : children(e, null)) fixNode(c, appPackage, libPackage);
  }

  static void stripTools(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    List<Attr> remove = new ArrayList<>();
    // Attributes are collected first and removed afterwards, since removing from the live
    // NamedNodeMap while indexing it would skip attributes.
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      // The xmlns:tools declaration is in the XMLNS namespace, not TOOLS_NS, so it needs its own
      // test.
      if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) remove.add(a);
    }
    for (Attr a : remove) e.removeAttributeNode(a);
    for (Element c : children(e, null)) stripTools(c);
  }

  static void run(List<String> cmd, Path dir) throws Exception {
    // stderr is merged into stdout and read to the end before waitFor, so the child cannot block
    // on a full pipe; the output is shown only on failure.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(output);
      throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      // Reverse order puts every path before its parent directory, so each directory is empty when
      // it is deleted.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
