package eu.lorvanix.windwisertools;

/**
 * A grid of polar values. Dx and Dy are the cell sizes in normalized units; for example, RESx 18
 * gives a Dx of about 0.0556.
 */
abstract class PolarRecorder {
	public final int VER;
	public final int RESx;
	public final int RESy;
	protected final double Dx;
	protected final double Dy;
	
	public PolarRecorder(int RESx,int RESy, int VER) {
		this.VER = VER;
		this.RESx = RESx;
		this.Dx = 1.0f/RESx;
		this.RESy = RESy;
		this.Dy = 1.0f/RESy;
	}

	//returns checksum
	public abstract int getChecksum();

	public abstract double  get(double x, double y); //interpolates and returns
	public abstract void  update(max_point_t t); //updates the polar map
	public abstract int getPointNum();
	public abstract void  clearAll();

	/**
	 * The value from savePoint is what is written as "P:index:data" to files and to the device.
	 */
	public abstract int  savePoint(int ind); //returns the data of this particular point
	public abstract boolean loadPoint(int ind,int data); // it loads this particular point

}
