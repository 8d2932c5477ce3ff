/*
 * Maps wind speed, angle and speed over ground linearly onto fractions of the polar grid and back;
 * val is sog/70, and toSOG returns -1 for val of 0 or less.
 */
package eu.lorvanix.windwisertools;

class SimplePolarTransformer extends PolarTransformer {
    public SimplePolarTransformer() {
        super(1);
    }

    @Override
    public double toSOG(max_point_t mp) {
        if(mp.val > 0)
            return mp.val * 70.0;
        return -1.0;
    }

    @Override
    public max_point_t toPoint(double wind_speed, double angle, double sog) {
        max_point_t mp = new max_point_t();
        mp.x = angle / 180.1;
        mp.y = wind_speed / 40.1;
        mp.val = sog / 70.0;
        return mp;
    }
}
