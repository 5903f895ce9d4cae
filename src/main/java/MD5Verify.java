/**
 * Verifies an MD5 check sums file.
 *
 * @version 20030915
 */
class MD5Verify {
  /**
   * Maps each file name whose hash matched its line in a check sums file to that MD5 sum. It lives
   * across verifyFile calls, so a name listed again in a later file is compared with the
   * remembered sum instead of being hashed again.
   */
  private static java.util.TreeMap treeMap;
  /**
   * The counters run over every check sums file of the run and are never reset, so the totals
   * printed by verify are cumulative across arguments.
   */
  private static int MD5Errors = 0;
  private static int notFoundErrors = 0;
  private static int OKs = 0;
  private static int readErrors = 0;
  private static javax.swing.JFrame frame;
  private static javax.swing.JTextArea textArea;
  private static javax.swing.JScrollPane scrollPane;
  private static javax.swing.JLabel fileLabel,
                                    MD5ErrorLabel,
                                    notFoundErrorLabel,
                                    OKLabel,
                                    readErrorLabel,
                                    speedLabel;
  private static javax.swing.JProgressBar progressBar;
  private static MyBox verifyBox;
  private static Speedometer speedometer;
  /**
   * Passed to Speedometer.slowDown after each chunk read; the --speed option replaces it.
   */
  private static int maxSpeed = 64;
  /**
   * When true, print writes to System.out instead of the log text area, and the frame is never
   * made visible.
   */
  private static boolean stdout = false;

  /**
   * Builds a lowercase hex string, two characters per byte, high nibble first. For example, byte
   * 0xA5 gives nibble 10 as 'a' and nibble 5 as '5', so "a5". A 16-byte MD5 digest thus yields the
   * 32 characters that verifyFile compares.
   */
  static String bytesToHex(byte[] toConvert) {
    String buffer = "";
    int nibble;

    for (int i = 0; i < toConvert.length; i++) {
      // higher nibble
      nibble = (toConvert[i] & 0xF0) >> 4;
      // Values 0 to 9 are offset from '0', and values 10 to 15 from 'a' minus 10, giving 'a' to
      // 'f'.
      if (nibble < 10)
        nibble += '0';
      else
        nibble += 'a' - 10;
      buffer += (char) nibble;
      // lower nibble
      nibble = toConvert[i] & 0x0F;
      if (nibble < 10)
        nibble += '0';
      else
        nibble += 'a' - 10;
      buffer += (char) nibble;
    }
    return buffer;
  }

  static javax.swing.JMenuBar createMenuBar() {
    javax.swing.JMenuBar menuBar;
    javax.swing.JMenu menu;
    javax.swing.JMenuItem menuItem;

    menuBar = new javax.swing.JMenuBar();
    menu = new javax.swing.JMenu("File");
    menuItem = new javax.swing.JMenuItem("Quit");
    menuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        System.exit(0);
      }
    });
    menu.add(menuItem);
    menuBar.add(menu);

    menu = new javax.swing.JMenu("Help");
    menuItem = new javax.swing.JMenuItem("About");
    menuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        javax.swing.JOptionPane.showMessageDialog(
          frame,
          new javax.swing.JLabel("<html>" + Version.product + " "
                               + Version.version + "<br>"
                               + Version.copyright + "<br><a href=\""
                               + Version.authorHome + "\">"
                               + Version.authorHome + "</a></html>")
        );
      }
    });
    menu.add(menuItem);
    menuBar.add(menu);

    return menuBar;
  }

  /**
   * Creates the labels that showErrorNum writes to, so it must run before any showErrorNum call;
   * calling it at the end fills in the zero counts.
   */
  static javax.swing.JComponent createResultPanel() {
    MyBox box = new MyBox(javax.swing.BoxLayout.Y_AXIS);
    box.setAlignmentX(0.0f);
    box.setBorder(
      javax.swing.BorderFactory.createTitledBorder(
        javax.swing.BorderFactory.createEtchedBorder(),
        "Result"
      )
    );

    OKLabel = new javax.swing.JLabel("No files");
    box.add(OKLabel);
    notFoundErrorLabel = new javax.swing.JLabel();
    box.add(notFoundErrorLabel);
    readErrorLabel = new javax.swing.JLabel();
    box.add(readErrorLabel);
    MD5ErrorLabel = new javax.swing.JLabel();
    box.add(MD5ErrorLabel);
    box.add(javax.swing.Box.createVerticalStrut(10));
    showErrorNum();

    return box;
  }

  /**
   * Creates fileLabel, progressBar and speedLabel, which getMD5Sum updates, and keeps the box in
   * verifyBox so verify can disable it when done.
   */
  static javax.swing.JComponent createVerifyPanel() {
    MyBox box = new MyBox(javax.swing.BoxLayout.Y_AXIS);
    box.setAlignmentX(0.0f);
    box.setBorder(
      javax.swing.BorderFactory.createTitledBorder(
        javax.swing.BorderFactory.createEtchedBorder(),
        "Verification"
      )
    );

    fileLabel = new javax.swing.JLabel("No file");
    fileLabel.setAlignmentX(0.0f);
    box.add(fileLabel);
    box.add(javax.swing.Box.createVerticalStrut(5));
    progressBar = new javax.swing.JProgressBar();
    progressBar.setAlignmentX(0.0f);
    box.add(progressBar);
    box.add(javax.swing.Box.createVerticalStrut(5));
    speedLabel = new javax.swing.JLabel("Speed: 0x");
    box.add(speedLabel);
    box.add(javax.swing.Box.createVerticalStrut(10));

    verifyBox = box;
    return box;
  }

  /**
   * Hashes the whole file in 2048-byte chunks and returns the digest as hex. The progress bar
   * counts whole kilobytes: a 5000-byte file gets maximum 4, and its value ends at 4.
   */
  static String getMD5Sum(java.io.File file)
    throws java.lang.Exception
  {
    fileLabel.setText(file.getPath());
    progressBar.setMaximum((int) (file.length() / 1024));
    java.io.InputStream in = new java.io.FileInputStream(file);
    try {
      java.security.MessageDigest md5 =
        java.security.MessageDigest.getInstance("MD5");

      long read_sum = 0;
      while (true) {
        // read in chunks of 2KB
        byte[] data = new byte[2048];
        int read = in.read(data);
        // read returns a negative count only at end of stream, which ends the loop.
        if (read < 0) break;
        md5.update(data, 0, read);
        read_sum += read;
        speedometer.inc(read);
        // Feeds each chunk's size to the speedometer and then throttles to maxSpeed before updating
        // the display.
        speedometer.slowDown(maxSpeed);
        progressBar.setValue((int) (read_sum / 1024));
        // Shows one decimal without float formatting. A speed of 2.37 gives v = 23, shown as
        // "2.3x", truncated rather than rounded.
        int v = (int) (speedometer.getSpeed() * 10);
        speedLabel.setText(
          "Speed: " + (v / 10) + "." + (v % 10) + "x"
        );
      }
      return bytesToHex(md5.digest());
    }
    finally {
      in.close();
    }
  }

  /**
   * Left-pads the number with spaces to rightAlign characters: format(42, 5) gives "   42". A
   * number already that wide or wider comes back unchanged.
   */
  static String format(int nr, int rightAlign) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(nr);
    while (buffer.length() < rightAlign) {
      buffer.insert(0, ' ');
    }
    return new String(buffer);
  }

  /**
   * Options are read until the first argument that is not one; the rest are paths to verify. The
   * GUI is built even with --stdout, because the verify methods update its labels.
   */
  public static void main(String[] args) throws Exception {
    int i;
    for (i = 0; i < args.length; i++) {
      if (args[i].equals("--help")) {
        stdout = true;
        println("Usage: java -jar " + Version.product + ".jar [options] [directory]");
        println("");
        println("Options:\t--stdout\tno GUI");
        println("\t\t--speed x\tspeed limit");
        println("");
        return;
      }
      else if (args[i].equals("--speed")) {
        // --speed consumes the next argument as an integer. A missing value throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException, out of
        // main.
        i++;
        maxSpeed = Integer.parseInt(args[i]);
      }
      else if (args[i].equals("--stdout")) {
        stdout = true;
        println(Version.product + " " + Version.version + " " + Version.copyright);
      }
      else break;
    }

    // init GUI
    frame = new javax.swing.JFrame(Version.product);
    java.awt.Rectangle screenRect = frame.getGraphicsConfiguration()
                                         .getBounds();
    final int
      width = 640,
      height = 480;
    // Centers the 640x480 frame on its screen. On a 1920x1080 screen at the origin it lands at
    // (640, 300).
    frame.setBounds(screenRect.x + (screenRect.width - width) / 2,
                    screenRect.y + (screenRect.height - height) / 2,
                    width,
                    height);
    frame.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setJMenuBar(createMenuBar());
    textArea = new javax.swing.JTextArea();
    scrollPane = new javax.swing.JScrollPane(textArea);
    javax.swing.JPanel logPanel = new javax.swing.JPanel();
    logPanel.setAlignmentX(0.0f);
    logPanel.setBorder(
      javax.swing.BorderFactory.createTitledBorder(
        javax.swing.BorderFactory.createEtchedBorder(),
        "Log"
      )
    );
    logPanel.setLayout(
      new javax.swing.BoxLayout(logPanel, javax.swing.BoxLayout.Y_AXIS)
    );
    logPanel.add(scrollPane);
    MyBox box = new MyBox(javax.swing.BoxLayout.Y_AXIS);
    box.setAlignmentX(0.0f);
    box.add(createVerifyPanel());
    box.add(createResultPanel());
    box.add(logPanel);
    frame.getContentPane().add(box);
    if(!stdout) frame.setVisible(true);

    // init
    treeMap = new java.util.TreeMap();

    // verify all *.md5 files in a given directory path
    if (args.length > i) {
      // Each remaining argument is verified in turn: a directory is searched for .md5 files, and
      // anything else is read as a check sums file.
      for (int j = i; j < args.length; j++) verify(new java.io.File(args[j]));
    }

    else {
      // no directory path given - verify all from JAR file directory
      // Locates this class. For a URL like jar:file:/dir/app.jar!/MD5Verify.class, both prefixes
      // are stripped and the text is cut after ".jar", leaving /dir/app.jar, whose parent is
      // verified once escapes such as %20 are decoded. Without ".jar!" the class file's own
      // directory is used.
      String jarPath = ClassLoader.getSystemResource("MD5Verify.class").toString();
      if (jarPath.startsWith("jar:")) jarPath = jarPath.substring(4);
      if (jarPath.startsWith("file:")) jarPath = jarPath.substring(5);
      int pos = jarPath.indexOf(".jar!");
      if (pos > 0) jarPath = jarPath.substring(0, pos + 4);
      verify(new java.io.File(new java.net.URI(jarPath).getPath()).getParentFile());
    }
  }

  static void print(java.lang.String string) {
    if (stdout) {
      System.out.print(string);
      System.out.flush();
    }
    else {
      textArea.append(string);
      int position = textArea.getCaretPosition();
      // The caret moves to the end only if it sat at the old end before the append, so the log
      // follows new output unless the user moved the caret elsewhere.
      if (position == textArea.getText().length() - string.length())
        textArea.setCaretPosition(position + string.length());
    }
  }

  static void println(java.lang.String string) {
    print(string + "\n");
  }

  /**
   * Rewrites the three error labels from the counters, padded to width 5; verifyFile updates
   * OKLabel separately.
   */
  static void showErrorNum() {
    notFoundErrorLabel.setText(
      format(notFoundErrors, 5) + " files not found"
    );
    MD5ErrorLabel.setText(
      format(MD5Errors, 5) + " MD5 sums differ"
    );
    readErrorLabel.setText(
      format(readErrors, 5) + " read errors"
    );
  }

  /**
   * A non-directory is handed to verifyFile as a check sums file. A directory has each .md5 entry
   * directly inside it verified, then its widgets are disabled and the totals printed.
   */
  static void verify(java.io.File file)
    throws java.lang.Exception
  {
    if (!file.isDirectory()) {
      verifyFile(file);
      return;
    }

    java.io.File directory = file;
    println("directory to verify = " + directory);

    // collect all MD5 check sums files, processed in reverse name order
    String[] fileNameList = directory.list(
      new java.io.FilenameFilter() {
        public boolean accept(java.io.File directory, String name) {
          return name.endsWith(".md5");
        }
      }
    );
    // the directory could not be listed
    if (fileNameList == null) return;
    // Sorting ascending and then walking backwards processes names in descending order, so b.md5
    // comes before a.md5. Together with treeMap, this order decides which file's entry is hashed
    // and which later ones are only compared.
    java.util.Arrays.sort(fileNameList);

    for (int j = fileNameList.length - 1; j >= 0; j--) {
      println("");
      println(fileNameList[j] + " -->");
      verify(new java.io.File(directory, fileNameList[j]));
    }

    // These widgets are never enabled again, so any later directory argument runs with them greyed
    // out.
    verifyBox.setEnabled(false);
    fileLabel.setEnabled(false);
    progressBar.setEnabled(false);
    speedLabel.setEnabled(false);
    println("");
    println("" + OKs + " MD5 checksums are identical");
    println("" + notFoundErrors + " files not found");
    println("" + readErrors + " read errors");
    println("" + MD5Errors + " MD5 checksums differ");
    println("Done");
  }

  /**
   * Each line is read as UTF-8: 32 hex characters, two skipped characters, then a file name
   * relative to the check sums file's directory.
   */
  static void verifyFile(java.io.File file)
    throws java.lang.Exception
  {
    // first check for transcoding problems
    java.io.BufferedReader reader = new java.io.BufferedReader(
      new java.io.InputStreamReader(
        new java.io.FileInputStream(file),
        "UTF-8"
      )
    );
    try {
      final int read_limit = 512 * 1024;
      // Any exception while reading ahead up to the mark limit ends this file with a printed
      // message before any line is handled. reset then rewinds the reader so parsing starts at the
      // beginning.
      reader.mark(read_limit);
      int position;
      for (position = 0; position < read_limit - 2; position++)
        if (reader.read() < 0) break;
      reader.reset();
    }
    catch (Exception x) {
      println("Exception: " + x.getMessage());
      reader.close();
      return;
    }

    // verify MD5 (check) sums
    speedometer = new Speedometer();
    while(true) {
      String line = reader.readLine();
      if (line == null) break;
      // A line shorter than 34 characters, such as an empty one, holds no entry and is skipped.
      // For example, 32 hex digits, two spaces and docs/a.txt yields fileName docs/a.txt.
      if (line.length() < 34) continue;
      String MD5sum = line.substring(0, 32);
      String fileName = line.substring(34);
      print(fileName + "... ");

      // check existence of file
      java.io.File theFile = new java.io.File(file.getParent(), fileName);
      // A name whose sum was confirmed before is not hashed again. A matching sum prints OK
      // without raising OKs, and a different sum is reported without counting an error.
      if (treeMap.containsKey(fileName)) {
        if (((String) treeMap.get(fileName)).equals(MD5sum))
          println("OK");
        else
          println("hidden version - cannot verify");
      }
      else if (!theFile.exists()) {
        println("--> does not exist");
        notFoundErrors++;
        showErrorNum();
      }
      else {
        // let's verify it
        try {
          // The computed hex is lowercase and compared with equals, so a sum written in uppercase
          // counts as differing.
          if (getMD5Sum(theFile).equals(MD5sum)) {
            println("OK");
            OKs++;
            OKLabel.setText(format(OKs, 5) + " files seem to be OK");
            // remember the confirmed MD5 sum for this file name
            treeMap.put(fileName, MD5sum);
          }
          else {
            println("--> MD5 differs");
            MD5Errors++;
            showErrorNum();
          }
        }
        catch (Exception x) {
          println("--> " + x.getMessage());
          // Exceptions other than IOException, such as a failed digest lookup, are printed but
          // counted nowhere.
          if (x instanceof java.io.IOException) { readErrors++; showErrorNum(); }
        }
      }
    }
    reader.close();
  }

  /** A panel with a BoxLayout. */
  private static class MyBox extends javax.swing.JPanel {
    MyBox(int axis) {
      super();
      // BoxLayout needs the container it lays out, so it is installed after super() using this.
      setLayout(new javax.swing.BoxLayout(this, axis));
    }
  }
}
