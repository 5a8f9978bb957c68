/*
 * Holds a fixed-length int pixel array, a count of used entries and a colour; the array
 * constructor copies its source and marks every entry used.
 */
package unnamed;

public class PixelBuffer {
   public int[] pixels;
   public int color = 16711680;
   public int length;
   public int count = 0;

   public PixelBuffer(int length) {
      this.length = length;
      this.pixels = new int[length];
   }

   public PixelBuffer(int[] source) {
      this.length = source.length;
      this.count = source.length;
      this.pixels = new int[source.length];
      System.arraycopy(source, 0, this.pixels, 0, source.length);
   }
}
