/*
 * Pairs a bitmap with an optional matrix, and set with a bitmap alone clears any earlier matrix,
 * so a reused Image never keeps a stale transform.
 */
package mobi.norvavo.LunarMap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Image {
	public Bitmap b;
	public Matrix m;
	
	public Image() {
		b = null;
		m = null;
	}
	public Image(Bitmap b) {
		this.b = b;
		this.m = null;
	}
	public Image(Bitmap b, Matrix m) {
		this.b = b;
		this.m = m;
	}
	public void set(Bitmap b) {
		this.b = b;
		this.m = null;
	}
	public void set(Bitmap b, Matrix m) {
		this.b = b;
		this.m = m;
	}
}
