/*
 * Base for turning wind and speed into grid points and back, with a version.
 */
package eu.lorvanix.windwisertools;

abstract class PolarTransformer{
	public final int VER;
	public PolarTransformer(int VER) {this.VER = VER;};
	public abstract max_point_t toPoint(double tws, double twa, double sog);
	public abstract double toSOG(max_point_t mp);
}
