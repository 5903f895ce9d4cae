/**
 * Measures the average read speed since its creation, in multiples of single-speed CD-ROM, and
 * holds it to a limit by sleeping.
 */
class Speedometer {
  /** Bytes per second of a single-speed CD-ROM: 75 sectors of 2,048 bytes a second. */
  static final double BYTES_PER_SECOND = 75 * 2048;
  /** The System.nanoTime at creation. */
  private final long start = System.nanoTime();
  /** The bytes counted since creation. */
  private long bytes = 0;

  /**
   * Starts the clock at zero bytes.
   */
  Speedometer() {
  }

  /**
   * Adds the size of a chunk just read.
   */
  void inc(int bytes) {
    this.bytes += bytes;
  }

  /**
   * Returns the average speed since creation; for example, 307,200 bytes in one second gives 2.0.
   */
  double getSpeed() {
    double seconds = (System.nanoTime() - start) / 1e9;
    if (seconds <= 0) return 0;
    return bytes / seconds / BYTES_PER_SECOND;
  }

  /**
   * Sleeps until the average speed since creation is at or below maxSpeed; it returns at once when
   * reading is already slower. 153,600 bytes at maxSpeed 1 keep it asleep until one second has
   * passed since creation.
   */
  void slowDown(int maxSpeed) throws java.lang.InterruptedException {
    double due = bytes / (maxSpeed * BYTES_PER_SECOND) * 1e9;
    long wait = (long) java.lang.Math.ceil((due - (System.nanoTime() - start)) / 1e6);
    if (wait > 0) java.lang.Thread.sleep(wait);
  }
}
