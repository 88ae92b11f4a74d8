/*
 * Each AAR is re-extracted only when its stamp file is missing or older than the archive, and its
 * jars are merged into one classes tree. Its res files are rewritten for aapt v1. In main mode one
 * aapt run then compiles the app's resources over those of every AAR. That run is skipped when the
 * APK is newer than all inputs and the saved command text matches. After it, R.txt feeds one
 * R.java per AAR package, and the command is saved last, so only a completed run counts as up to
 * date.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;

// java tools/AarPrep.java main|test BASEDIR TARGET [AAPT FRAMEWORK_RES [EXTRA_PACKAGES]]: unpack TARGET/aars(-test)/*.aar,
// their classes.jar + libs/*.jar into TARGET/(test-)classes; main: also aapt v1 + one R.java per AAR package, and the
// app's R once more in each of EXTRA_PACKAGES (colon-separated: packages whose code reads the app's resources as their R)
public final class AarPrep {
  /**
   * Any first argument other than "main" takes the test directories and stops after extraction.
   */
  public static void main(String[] a) throws Exception {
    boolean main = a[0].equals("main");
    Path base = Paths.get(a[1]), t = Paths.get(a[2]), classes = t.resolve(main ? "classes" : "test-classes");
    List<Path> aars = list(t.resolve(main ? "aars" : "aars-test"), ".aar"), libDirs = new ArrayList<>();
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = t.resolve(main ? "aar" : "aar-test").resolve(name), stamp = classes.resolve(".aar-prep/" + name);
      // The stamp lives under the classes output, so clearing that output also forces the AAR's
      // jars to be extracted again.
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        // The old extraction is removed first, so files dropped from a newer AAR do not linger.
        deleteTree(dir);
        unzip(aar, dir);
        List<Path> jars = new ArrayList<>(list(dir.resolve("libs"), ".jar"));
        // classes.jar is appended after the sorted libs jars, so on a shared path its entry is
        // written last and replaces theirs.
        jars.add(dir.resolve("classes.jar"));
        for (Path j : jars) if (Files.exists(j)) unzip(j, classes);
        sanitize(dir.resolve("res"));
        // The stamp is written only after every step succeeded; an exception leaves no stamp, and
        // the next run retries this AAR.
        Files.createDirectories(stamp.getParent());
        Files.write(stamp, new byte[0]);
      }
      // Unchanged AARs are still listed, because aapt and the R generation need the res of all of
      // them.
      libDirs.add(dir);
    }
    if (!main) return;
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
    Path assets = base.resolve("src/main/assets"), rOut = t.resolve("generated-sources/r");
    Path symbols = t.resolve("r-symbols"), apk = t.resolve("app-res.apk"), cmdFile = rOut.resolve(".cmd");
    List<String> cmd = new ArrayList<>(List.of(a[3], "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", a[4], "-S", res.toString()));
    // the old support library (android.support.*) is there for its classes; its res clash with androidx's
    for (Path d : libDirs) if (Files.isDirectory(d.resolve("res")) && !pkg(d).startsWith("android.support."))
      cmd.addAll(List.of("-S", d.resolve("res").toString()));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    if (a.length > 5 && !a[5].isBlank()) cmd.addAll(List.of("--extra-packages", a[5].trim()));
    cmd.addAll(List.of("--output-text-symbols", symbols.toString(), "-J", rOut.toString(), "-F", apk.toString()));
    // Missing paths give 0, so an absent assets folder does not count as new.
    long newest = Math.max(newest(manifest), Math.max(newest(res), newest(assets)));
    for (Path aar : aars) newest = Math.max(newest, Files.getLastModifiedTime(aar).toMillis());
    // Changing the aapt path, the framework, the AAR set or the extra packages changes the command
    // text and forces a rebuild even when no file is newer.
    if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() >= newest && Files.exists(cmdFile)
        && Files.readString(cmdFile).equals(String.join("\n", cmd))) {
      System.out.println("[aar-prep] up to date");
      return;
    }
    // Deleting rOut also deletes the saved command, so a failed aapt run leaves nothing that could
    // later pass as up to date.
    deleteTree(rOut);
    Files.createDirectories(rOut);
    Files.createDirectories(symbols);
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
      System.err.println("[aar-prep] aapt failed: " + String.join(" ", cmd));
      System.exit(1);
    }
    // R.txt is the symbol list that --output-text-symbols wrote into the symbols directory.
    writeLibraryRs(symbols.resolve("R.txt"), libDirs, rOut);
    Files.writeString(cmdFile, String.join("\n", cmd));
  }

  // AARs are made for aapt2: rewrite the three things aapt v1 rejected
  static void sanitize(Path res) throws IOException {
    for (Path f : walk(res)) {
      if (!f.toString().endsWith(".xml")) continue;
      String x = Files.readString(f), y;
      if (f.getParent().getFileName().toString().startsWith("values")) {
        // Inside values folders, <id name="x"/> becomes an <item type="id"> and attrs of the
        // android namespace lose their format attribute, in either attribute order.
        y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
             .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
      } else {
        // Outside values, each reference @id/x is turned into the declaration @+id/x.
        y = x.replace("=\"@id/", "=\"@+id/");
      }
      // Files are written only when changed, so untouched resources keep their modification times
      // for the freshness check.
      if (!y.equals(x)) Files.writeString(f, y);
    }
  }

  // R of each AAR package = symbols of that AAR's R.txt, with the final ids from the app's R.txt
  static void writeLibraryRs(Path appRTxt, List<Path> libDirs, Path rOut) throws Exception {
    Map<String, String[]> app = new HashMap<>(); // "type name" -> {javaType, value}
    for (String line : Files.readAllLines(appRTxt)) {
      // A line such as "int string app_name 0x7f0e0001" is keyed "string app_name" -> {"int",
      // "0x7f0e0001"}; the limit of 4 keeps a styleable array value "{ ... }" in one field.
      String[] f = line.split(" ", 4);
      if (f.length == 4) app.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
    }
    Set<String> done = new HashSet<>();
    for (Path dir : libDirs) {
      Path rtxt = dir.resolve("R.txt"), m = dir.resolve("AndroidManifest.xml");
      // AARs without resources symbols or without a manifest get no R class.
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(m)) continue;
      String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m.toFile())
          .getDocumentElement().getAttribute("package");
      // When two AARs declare the same package, only the first in sorted order writes its R.
      if (pkg.isEmpty() || !done.add(pkg)) continue;
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String line : Files.readAllLines(rtxt)) {
        String[] f = line.split(" ", 4);
        // Only symbols that also appear in the app's R.txt are written, with the app's Java type
        // and final value; lines with fewer than three fields are skipped.
        String[] v = f.length < 3 ? null : app.get(f[1] + " " + f[2]);
        if (v != null) byType.computeIfAbsent(f[1], k -> new StringBuilder())
            .append("    public static ").append(v[0]).append(' ').append(f[2]).append(" = ").append(v[1]).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      // The TreeMap emits the nested type classes sorted by name, so the output is the same from
      // run to run.
      byType.forEach((k, b) -> src.append("  public static final class ").append(k).append(" {\n").append(b).append("  }\n"));
      Path out = rOut.resolve(pkg.replace('.', '/') + "/R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, src.append("}\n").toString());
    }
  }

  static String pkg(Path aarDir) throws Exception {
    Path m = aarDir.resolve("AndroidManifest.xml");
    // With no manifest the result is "", so the android.support. filter in main keeps that AAR's
    // res.
    return !Files.exists(m) ? "" : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m.toFile())
        .getDocumentElement().getAttribute("package");
  }

  static List<Path> walk(Path p) throws IOException {
    if (!Files.exists(p)) return new ArrayList<>();
    try (Stream<Path> s = Files.walk(p)) { return s.collect(Collectors.toList()); }
  }
  static List<Path> list(Path dir, String ext) throws IOException {
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    // Sorting fixes the order of AARs and jars, and with it which file wins on overlapping paths.
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(ext)).sorted().collect(Collectors.toList()); }
  }
  static void deleteTree(Path p) throws IOException {
    List<Path> all = walk(p);
    // Reversing the walk order deletes each directory's contents before the directory itself.
    Collections.reverse(all);
    for (Path f : all) Files.delete(f);
  }
  static long newest(Path p) throws IOException {
    return walk(p).stream().mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
  }
  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipFile zf = new ZipFile(zip.toFile())) {
      for (ZipEntry e : Collections.list(zf.entries())) {
        String n = e.getName();
        // Jar manifests, module-info.class and versioned entries are not copied, because many jars
        // are merged into one classes tree.
        if (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
        Path out = dest.resolve(n).normalize();
        // An entry whose normalized path lands outside dest stops the whole unzip with an
        // IOException.
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + n);
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        try (InputStream in = zf.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
  }
}
