/*
 * Place fixed at zero coordinates that carries one route step's point index, with distance and
 * time both as text and as integers.
 */
package unnamed;

public class RouteSegment extends Place {
	public String distance;
	public String time;
	
	public int pointIndex;
	public int meters;
	public int seconds;

	public RouteSegment() {
		super(0.0F, 0.0F);
		distance="";
		time="";
	}

	public String toString() {
		return "Segment....ptIdx:" + pointIndex + "\n..meters:"
				+ meters + "\n..Description:" + description + "\n";
	}

}
