/**
 * Runs MD5Verify in a child JVM for each job, since its counters are static and never reset, and
 * checks what it prints.
 */
public class MD5VerifyTest {
  /** What --stdout prints for the fixture folder, after the banner and the folder line. */
  static final String EXPECTED = "\n"
    + "b.md5 -->\n"
    + "one... OK\n"
    + "big... OK\n"
    + "two... --> MD5 differs\n"
    + "missing... --> does not exist\n"
    + "sub... --> %s (Is a directory)\n"
    + "\n"
    + "a.md5 -->\n"
    + "one... OK\n"
    + "big... hidden version - cannot verify\n"
    + "\n"
    + "2 MD5 checksums are identical\n"
    + "1 files not found\n"
    + "1 read errors\n"
    + "1 MD5 checksums differ\n"
    + "Done\n";

  /**
   * Makes a folder holding files one, two, big (153,600 bytes, one second at speed 1), a folder
   * sub, b.md5 (one right, a blank line, big right, two wrong, missing absent, sub a folder) and
   * a.md5 (one again with its sum, big again with another sum).
   */
  static java.io.File fixture() throws java.lang.Exception {
    java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("md5verify");
    java.nio.file.Files.createDirectory(dir.resolve("sub"));
    java.nio.file.Files.writeString(dir.resolve("one"), "one\n");
    java.nio.file.Files.writeString(dir.resolve("two"), "two\n");
    java.nio.file.Files.write(dir.resolve("big"), new byte[153600]);
    String wrong = "00000000000000000000000000000000  ";
    java.nio.file.Files.writeString(dir.resolve("b.md5"),
      sum(dir, "one") + "  one\n\n" + sum(dir, "big") + "  big\n" + wrong + "two\n"
      + wrong + "missing\n" + wrong + "sub\n");
    java.nio.file.Files.writeString(dir.resolve("a.md5"),
      sum(dir, "one") + "  one\n" + wrong + "big\n");
    return dir.toFile();
  }

  /** Returns the lowercase hex MD5 sum of the named file in dir. */
  static String sum(java.nio.file.Path dir, String name) throws java.lang.Exception {
    byte[] digest = java.security.MessageDigest.getInstance("MD5")
      .digest(java.nio.file.Files.readAllBytes(dir.resolve(name)));
    return String.format("%032x", new java.math.BigInteger(1, digest));
  }

  /** The folder MD5Verify.class was loaded from. */
  static java.io.File classes() throws java.lang.Exception {
    return new java.io.File(
      MD5Verify.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  /**
   * Runs MD5Verify from the classes folder with args in a child JVM, without a DISPLAY when
   * display is false, checks that it exits with 0 and returns its output.
   */
  static String run(java.io.File classes, boolean display, String... args)
    throws java.lang.Exception
  {
    java.util.List<String> command = new java.util.ArrayList<String>(java.util.List.of(
      System.getProperty("java.home") + "/bin/java", "-cp", classes.getPath(), "MD5Verify"));
    command.addAll(java.util.List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (!display) builder.environment().remove("DISPLAY");
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
    org.junit.Assert.assertEquals(output, 0, process.waitFor());
    return output;
  }

  /** --help prints the usage and exits without building a window, so it needs no display. */
  @org.junit.Test
  public void helpPrintsUsage() throws java.lang.Exception {
    org.junit.Assert.assertEquals(
      "Usage: java -jar MD5Verify.jar [options] [directory]\n\n"
      + "Options:\t--stdout\tno GUI\n\t\t--speed x\tspeed limit\n\n",
      run(classes(), false, "--help"));
  }

  /** --stdout DIR verifies every check sums file in DIR, newest name first, then the totals. */
  @org.junit.Test
  public void stdoutVerifiesDirectory() throws java.lang.Exception {
    java.io.File dir = fixture();
    org.junit.Assert.assertEquals(
      "MD5Verify 20030915 Copyright (C) 2003 Sample Author\n"
      + "directory to verify = " + dir + "\n"
      + String.format(EXPECTED, new java.io.File(dir, "sub")),
      run(classes(), true, "--stdout", dir.getPath()));
  }

  /** One check sums file is verified on its own, with nothing remembered and no totals. */
  @org.junit.Test
  public void stdoutVerifiesOneFile() throws java.lang.Exception {
    java.io.File dir = fixture();
    org.junit.Assert.assertEquals(
      "MD5Verify 20030915 Copyright (C) 2003 Sample Author\n"
      + "one... OK\nbig... --> MD5 differs\n",
      run(classes(), true, "--stdout", new java.io.File(dir, "a.md5").getPath()));
  }

  /**
   * Without a path it verifies the folder that MD5Verify.class was loaded from, here one whose
   * name holds a space.
   */
  @org.junit.Test
  public void noPathVerifiesOwnFolder() throws java.lang.Exception {
    java.nio.file.Path folder = java.nio.file.Files.createDirectory(
      java.nio.file.Files.createTempDirectory("md5verify").resolve("own classes"));
    for (java.io.File each : classes().listFiles())
      if (each.getName().endsWith(".class"))
        java.nio.file.Files.copy(each.toPath(), folder.resolve(each.getName()));
    String output = run(folder.toFile(), true, "--stdout");
    org.junit.Assert.assertTrue(output,
      output.contains("directory to verify = " + folder + "\n"));
    org.junit.Assert.assertTrue(output, output.endsWith("Done\n"));
  }
}
