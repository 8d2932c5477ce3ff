/*
 * Applies one colon-separated text line from the device to a PolarMachine's recorder, returning 0
 * on success or a nonzero code. "PI" checks recorder version, grid size and transformer version,
 * "P" loads one point via loadPoint, "PS" compares a hex checksum with getChecksum, and the bare
 * replies "POK" and "PERR" map to 0 and OUT_OF_BOUNDS.
 */
package eu.lorvanix.windwisertools;

class VarGridPolarRecorderCLI {
    public static final int BAD_SIGNATURE = 1;
    public static final int UNKNOWN_COMMAND = 2;
    public static final int OUT_OF_BOUNDS = 2;
    public static final int BAD_CHECKSUM = 3;
    public static int parse(PolarMachine pm, String commstring) {
        String[] parts = commstring.split(":");
        // "PI:<version>:<size_x>:<size_y>:<transformer_version>"
        // "P:<point_num_in_hex>:<point_data_in_hex>"
        if (parts[0].equals("PI")) {
            // A "PI" line with fewer than five fields or a non-numeric field throws instead of
            // returning a code.
            if (Integer.parseInt(parts[1]) == pm.rec.VER &&
                Integer.parseInt(parts[2]) == pm.rec.RESx &&
                Integer.parseInt(parts[3]) == pm.rec.RESy &&
                Integer.parseInt(parts[4]) == pm.transf.VER) {
                return 0;
            } else {
                return BAD_SIGNATURE;
            }
        } else if (parts[0].equals("P")) {
            // Both fields are hex: "P:1A:A8000" loads point 26 with packed value 0xA8000.
            int ptnum = Integer.parseInt(parts[1], 16);
            int val = Integer.parseInt(parts[2], 16);
            if(pm.rec.loadPoint(ptnum, val)) {
                return 0;
            } else {
                return OUT_OF_BOUNDS;
            }
        } else if (parts[0].equals("PS")) {
            if(Integer.parseInt(parts[1], 16) == pm.rec.getChecksum())
                return 0;
            else
                return BAD_CHECKSUM;
        } else if (commstring.equals("PERR")) {
            return OUT_OF_BOUNDS;
        } else if (commstring.equals("POK")) {
            return 0;
        } else { // Unrecognized
            return UNKNOWN_COMMAND;
        }
    }
}
