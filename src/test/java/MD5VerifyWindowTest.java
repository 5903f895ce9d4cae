/**
 * Runs MD5Verify with its window and a speed limit in this JVM, which surefire forks for this
 * class alone, and reads the window after the run.
 */
public class MD5VerifyWindowTest {
  /** The fixture folder verified. */
  private static java.io.File dir;
  /** How long main took, in milliseconds. */
  private static long millis;
  /** The files under dir that this JVM held open right after main returned. */
  private static java.util.List<java.nio.file.Path> held =
    new java.util.ArrayList<java.nio.file.Path>();
  /** The frame MD5Verify opened. */
  private static javax.swing.JFrame frame;

  /** Runs main on the fixture at speed 1, notes the files still open and finds its frame. */
  @org.junit.BeforeClass
  public static void runMain() throws java.lang.Exception {
    dir = MD5VerifyTest.fixture();
    long start = System.nanoTime();
    MD5Verify.main(new String[] {"--speed", "1", dir.getPath()});
    millis = (System.nanoTime() - start) / 1000000;
    for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
      try {
        java.nio.file.Path target = java.nio.file.Files.readSymbolicLink(fd.toPath());
        if (target.startsWith(dir.toPath())) held.add(target);
      }
      catch (java.io.IOException x) {
        // the descriptor closed while being read
      }
    }
    javax.swing.SwingUtilities.invokeAndWait(() -> { });
    for (java.awt.Frame each : java.awt.Frame.getFrames())
      if (each.getTitle().equals("MD5Verify")) frame = (javax.swing.JFrame) each;
  }

  /** Collects the component and everything inside it. */
  static java.util.List<java.awt.Component> all(java.awt.Component component) {
    java.util.List<java.awt.Component> list = new java.util.ArrayList<java.awt.Component>();
    list.add(component);
    if (component instanceof java.awt.Container)
      for (java.awt.Component child : ((java.awt.Container) component).getComponents())
        list.addAll(all(child));
    return list;
  }

  /** Returns the texts of the labels inside the component. */
  static java.util.List<String> labels(java.awt.Component component) {
    java.util.List<String> texts = new java.util.ArrayList<String>();
    for (java.awt.Component each : all(component))
      if (each instanceof javax.swing.JLabel) texts.add(((javax.swing.JLabel) each).getText());
    return texts;
  }

  /** The window shows the log, the counts, and greys out the Verification panel when done. */
  @org.junit.Test
  public void windowShowsRun() throws java.lang.Exception {
    org.junit.Assert.assertTrue(frame.isShowing());
    java.util.List<java.awt.Component> components = all(frame.getContentPane());
    for (java.awt.Component each : components) {
      if (each instanceof javax.swing.JTextArea)
        org.junit.Assert.assertEquals(
          "directory to verify = " + dir + "\n"
          + String.format(MD5VerifyTest.EXPECTED, new java.io.File(dir, "sub")),
          ((javax.swing.JTextArea) each).getText());
      if (each instanceof javax.swing.JProgressBar)
        org.junit.Assert.assertFalse(each.isEnabled());
    }
    java.util.List<String> texts = labels(frame.getContentPane());
    org.junit.Assert.assertTrue(texts.toString(), texts.containsAll(java.util.List.of(
      "    2 files seem to be OK", "    1 files not found", "    1 read errors",
      "    1 MD5 sums differ")));
  }

  /**
   * At speed 1, b.md5's 153,608 bytes take at least one second to hash, and the speed shown stays
   * at or below 1.0x.
   */
  @org.junit.Test
  public void speedLimitHoldsReading() {
    org.junit.Assert.assertTrue("took " + millis + " ms", millis >= 1000);
    for (String text : labels(frame.getContentPane()))
      if (text.startsWith("Speed: "))
        org.junit.Assert.assertTrue(text,
          java.lang.Double.parseDouble(text.substring(7, text.length() - 1)) <= 1.0);
  }

  /** No file of the verified folder is still held open once main returns. */
  @org.junit.Test
  public void filesClosedAfterRun() {
    org.junit.Assert.assertEquals(java.util.List.of(), held);
  }

  /** Help > About shows the product, version, copyright and the author's address. */
  @org.junit.Test
  public void aboutShowsVersion() throws java.lang.Exception {
    javax.swing.JMenuItem about = frame.getJMenuBar().getMenu(1).getItem(0);
    javax.swing.SwingUtilities.invokeLater(about::doClick);
    for (int tries = 0; tries < 100; tries++) {
      for (java.awt.Window window : java.awt.Window.getWindows())
        if (window instanceof javax.swing.JDialog && window.isShowing()) {
          String text = String.join("", labels(window));
          window.dispose();
          org.junit.Assert.assertTrue(text, text.contains("MD5Verify 20030915")
            && text.contains("Copyright (C) 2003 Sample Author")
            && text.contains("http://author.example"));
          return;
        }
      java.lang.Thread.sleep(100);
    }
    org.junit.Assert.fail("no About dialog");
  }
}
