package eu.lorvanix.windwisertools;

/**
 * Holds an x, y position together with a value, all as doubles.
 */
class max_point_t {
    public double x, y, val;
}
