/**
 * Version information for MD5Verify.
 */
class Version {
  /**
   * Constant strings that MD5Verify reads for its usage line, stdout banner, frame title, and the
   * HTML text of the About dialog.
   */
  public final static String author = "Sample Author",
                             authorHome = "http://author.example",
                             copyright = "Copyright (C) 2003 Sample Author",
                             eMail = "info@author.example",
                             product = "MD5Verify",
                             projectHome = "http://author.example/webCDwriter/",
                             version = "20030915";
}
