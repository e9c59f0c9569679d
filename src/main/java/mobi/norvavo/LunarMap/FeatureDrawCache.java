/*
 * Holds n parallel x, y and back entries with the scale they belong to, and textSize starts at -1.
 */
package mobi.norvavo.LunarMap;

public class FeatureDrawCache {
	float[] x;
	float[] y;
	boolean[] back;
	public float width;
	int n;
	double scale;
	public float textSize;
	
	public FeatureDrawCache(int n, double scale) {
		this.n = n;
		this.scale = scale;
		x = new float[n];
		y = new float[n];
		back = new boolean[n];
		this.textSize = -1;
	}
}
