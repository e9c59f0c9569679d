/*
 * A point on the unit disc of an orthographic view of a sphere, with back set when it lies on the
 * far hemisphere. It converts to and from longitude and latitude. A librated mode scales each
 * angle from the disc centre by 90/(90+LIBDEG), so a point 98° from the centre lands on the rim
 * and 8° of the far side show. Angle wrapping and chord-based angular distance round it out.
 */
package mobi.norvavo.LunarMap;

import java.text.DecimalFormat;

public class Point {
	public static final double TOL = 0.0000001;
	public static final double DEG2RAD = Math.PI / 180;
	public static final double RAD2DEG = 180 / Math.PI;
	public static final double LIBDEG = 8;
	/**
	 * With LIBDEG 8, an angle of 98° from the centre maps to 98 × 90/98 = 90°.
	 */
	static final double LIB_ADJUST=90/(90+LIBDEG);
	private static final double LIB_UNADJUST=(90+LIBDEG)/90;
    double x;
    double y;
    public boolean back;

    public Point() {
    	this.x = this.y = 0;
	    this.back=false;
    }

    
    public Point(double x, double y, boolean b) {
    	this.x = x;
    	this.y = y;
    	this.back = b;
    }

    
    /**
     * Treats r as sin(a), where a is the angle from the disc centre (π − a on the back), and
     * rescales x and y to radius sin(a·LIB_ADJUST). A front point on the rim, a = 90°, moves to
     * about 82.65°, radius 0.992. back is then set only when the scaled angle passes 90°.
     */
    public void libratedAdjust()  {
    	double r=Math.sqrt(x*x+y*y);

    	if(r!=0)  {
	    	double a=Math.asin(r);
	    	if(back) a=Math.PI-a;
	    	double t=Math.sin(a*LIB_ADJUST)/r;
	    	x=x*t;
	    	y=y*t;
	    	back=(Math.PI/2 < a*LIB_ADJUST);
    	}
	}

    
    public Point toLibrated() {
    	Point res=new Point(this.x,this.y,this.back);
    	res.libratedAdjust();
    	return res;
    }


    // longitude in x, latitude in y, both in degrees
    public Point getLongitudeLatitudeDegrees(boolean unlibrate) {
    	double r2 = x*x+y*y;
    	Point res = new Point();
    	double px, py;

    	// Points outside the disc are projected onto the rim.
    	if (r2 > 1) {
    		double r = Math.sqrt(r2);
    		px = x/r;
    		py = y/r;
    		r2 = 1;
    	}
    	else {
    		px = x;
    		py = y;
    	}

    	boolean b = back;
    	if (unlibrate && r2 > TOL*TOL) {
    		double r = Math.sqrt(r2);
    		// Reverses the librated scaling: a front point at 85° becomes 85 × 98/90 ≈ 92.6°,
    		// which puts it on the back.
    		double a = (b ? Math.PI - Math.asin(r) : Math.asin(r))*LIB_UNADJUST;
    		double t = Math.sin(a)/r;
    		px *= t;
    		py *= t;
    		b = a > Math.PI/2;
    	}

    	double lat = Math.asin(py);
    	// At the poles longitude is undefined, so it is set to 0.
    	if (Math.abs(lat) > Math.PI/2 - TOL) {
    		res.x = 0;
    	}
    	else {
    		double s = px / Math.cos(lat);
    		if (Math.abs(s) > 1)
    			res.x = 0;
    		else
    			res.x = Math.asin(s) * RAD2DEG;
    		// asin gives only −90° to 90°, so back points are mirrored: 30 becomes 150 and −30
    		// becomes −150.
    		if (b) {
    			if (res.x < 0)
    				res.x = -180 - res.x;
    			else
    				res.x = 180 - res.x;
    		}
    	}
    	res.y = lat * RAD2DEG;
    	return res;
    }
    
    
    public double r() {
    	return (Math.sqrt(x*x+y*y));
    }

    /**
     * Treats y as latitude and x as longitude in degrees; with format "0.0", x = −3.5 and y = 10
     * give "10.0°N 3.5°W", and zero counts as N or E.
     */
    public String formatLongitudeLatitudeDegrees(String formatSpec){
    	String sresult;
    	DecimalFormat formatter=new DecimalFormat(formatSpec);
    	
    	if(y<0) sresult=(formatter.format(-y)+"°S ");
    	else    sresult=(formatter.format( y)+"°N ");

    	if(x<0) sresult=sresult+(formatter.format(-x)+"°W");
    	else    sresult=sresult+(formatter.format( x)+"°E");

    	return sresult;
    }
    

	public static double fixRadians(double v) {
		return fix(v, Math.PI * 2);
	}

	public static double fixDegrees(double v) {
		return fix(v, 360);
	}

	/**
	 * Wraps into (−base/2, base/2]: fixDegrees(270) gives −90 and fixDegrees(−180) gives 180.
	 */
	public static double fix(double v, double base) {
		v = v % base ;
		if (v > base / 2) {
			v -= base;
		} 
		else if (v <= -base / 2) {
			v += base;
		}
		return v;
	}
	
    public double distance(double x, double y) {
    	return Math.sqrt(sqr(x - this.x)+sqr(y - this.y));
    }
    
    public static double sqr(double z) {
    	return z*z;
    }
    
    public void setLongitudeLatitude(double longitude, double latitude, boolean libratedAdjust ) {
    	this.x = Math.sin(longitude) * Math.cos(latitude);
    	this.y = Math.sin(latitude);
		// Longitudes beyond ±90° after wrapping lie on the far side; at 120°, back is true.
		this.back = Math.abs(fixRadians(longitude)) > Math.PI/2;
    	if(libratedAdjust) this.libratedAdjust();
    }

    
    public void setLongitudeLatitudeDegrees(double longitude, double latitude, boolean libratedAdjust ) {
    	setLongitudeLatitude( longitude * DEG2RAD, latitude * DEG2RAD, libratedAdjust);
    }

    // the smaller of the angle between the 2 points
    public double angularDistance(Point a)
    {
        double adjustedangular;

        // Rebuilds each unit-sphere z from x and y, negated on the back, so the chord length² d²
        // gives cos θ = 1 − d²/2. Opposite points have d² = 4, giving −1 and π. The clamps absorb
        // rounding just outside [−1, 1].
        double z1=Math.sqrt(1-(this.x*this.x+this.y*this.y));
        if(this.back) z1=-z1;
        
        double z2=Math.sqrt(1-(a.x*a.x+a.y*a.y));
        if(a.back) z2=-z2;
        
        
		  adjustedangular = (2-distance2(this.x,this.y,z1,a.x,a.y, z2))/2;
		  
		  if (adjustedangular < -1.0) {
			  return Math.PI;
		  }
		  else if (adjustedangular > 1.0) {
			  return 0;
		  }
		  else {
			  return Math.acos (adjustedangular);
		  }
	}
    
    public static double distance2(double x1, double y1, double z1, double x2, double y2, double z2) {
    	return sqr(x1-x2)+sqr(y1-y2)+sqr(z1-z2);
    }
}
