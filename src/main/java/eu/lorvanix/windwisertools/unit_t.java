package eu.lorvanix.windwisertools;

/**
 * The three coordinate notations the waypoint fields cycle through.
 */
enum unit_t {
    DECIMAL, DM, DMS,
}
