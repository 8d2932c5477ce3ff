/*
 * Couples a recorder grid with a transformer. update turns a wind and speed sample into a recorded
 * grid point, and get turns a grid value back into speed, clamped at zero.
 */
package eu.lorvanix.windwisertools;

class PolarMachine
{
	public PolarRecorder rec;
	public PolarTransformer transf;

	public PolarMachine(PolarRecorder rec, PolarTransformer transf) {
		this.rec = rec;
		this.transf = transf;
	}
	public  void update(double tws, double twa, double sog){
		max_point_t t = transf.toPoint(tws,twa,sog);
		rec.update(t);
	}
	public  double get(double tws, double twa){
		max_point_t t = transf.toPoint(tws,twa,-1);
		t.val = rec.get(t.x,t.y);
		double ret = transf.toSOG(t);
		if(ret < 0)
			return 0;
		return ret;
	}
}
