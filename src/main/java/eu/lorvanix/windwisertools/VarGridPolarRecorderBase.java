/*
 * Keeps, for each cell of a RESx by RESy grid over the unit square, the highest value recorded and
 * where inside the cell it fell. update replaces a cell only when the new value beats the stored
 * one, storing the value as a 16-bit fraction and the position as two 4-bit sub-steps; getMax
 * turns a cell back into a point, with index -1 or RES giving edge and corner points. savePoint,
 * loadPoint and getChecksum share one packed format and point order.
 */
package eu.lorvanix.windwisertools;

abstract class VarGridPolarRecorderBase extends PolarRecorder {
    public class stored_point_t {
        /**
         * xy holds the x sub-step in its high 4 bits and the y sub-step in its low 4 bits; val
         * runs from 0 to UINT16MAX.
         */
        public int xy, val;
    }

    // 65535 = 2^16 - 1
    protected final static int UINT16MAX = 65535;
    protected stored_point_t[][] maxes;

    public VarGridPolarRecorderBase(int RESx, int RESy, int VER) {
        super(RESx, RESy, VER);
        maxes = new stored_point_t[RESx][RESy];
        for(int x = 0; x < RESx; x++)
            for(int y = 0; y < RESy; y++)
                maxes[x][y] = new stored_point_t();
    }

    @Override
    public void update(max_point_t max) {
        // A point outside 0..1 on any axis is dropped without changing the grid.
        if(max.x < 0 || max.x > 1) return;
        if(max.y < 0 || max.y > 1) return;
        if(max.val < 0 || max.val > 1) return;

        int x, y;
        x = (int)(max.x * RESx);
        y = (int)(max.y *  RESy);
        // A coordinate of exactly 1 yields index RES and is moved into the last cell: with RESx
        // 10, x = 1.0 gives 10, stored as 9.
        if(x == RESx) x = RESx -1;
        if(y == RESy) y = RESy -1;

        double rx = max.x - x * Dx;
        double ry = max.y - y * Dy;

        // Position inside the cell is stored as two 4-bit sub-steps
        if(max.val > (double)maxes[x][y].val / UINT16MAX) {
            int cx = (int)(rx / Dx * 16.0), cy = (int)(ry / Dy * 16.0);
            maxes[x][y].xy = ((cx << 4) & 0xF0) | (cy & 0xF);
            maxes[x][y].val = (int)(max.val * UINT16MAX);
        }

    }

    private double getX(int x, int y) {
        // Returns the middle of the stored sub-step, x*Dx + (ux + 0.5)*Dx/16.
        int ux = (maxes[x][y].xy >> 4) & 0x0F;
        return x * Dx + ux * (Dx / 16.0) + (Dx / 16.0) / 2.0;
    }
    private double getY(int x, int y) {
        int uy = maxes[x][y].xy & 0x0F;
        return y * Dy + uy * (Dy / 16.0) + (Dy / 16.0) / 2.0;
    }
    private double getV(int x, int y) {
        return (double)maxes[x][y].val / UINT16MAX;
    }

    @Override
    public void clearAll() {
        for(int x = 0; x < RESx; x++)
            for(int y = 0; y < RESy; y++)
                maxes[x][y].val = maxes[x][y].xy = 0;
    }

    // Returns point with x,y,val % of image dimension
    protected max_point_t getMax(int x, int y) {
        max_point_t mp = new max_point_t();
        mp.x = mp.y = mp.val = 0.0;
        if(x == -1 && y == -1) { // Center
            return mp;
        }
        // Index RES on an axis returns 1 there; a lone RES edge extrapolates the value linearly
        // from the last two cells: v0 0.6 at 0.95 and v1 0.5 at 0.85 give slope 1.0 and value 0.6
        // + 0.05 = 0.65.
        if(x == RESx && y == RESy) {
            mp.x = 1;
            mp.y = 1;
            mp.val = getV(x-1,y-1);
        }
        else if(x == -1 && y == RESy) {
            mp.y = 1;
        }
        else if(y == -1 && x == RESx) {
            mp.x = 1;
        }
        else if(x == -1) {
            mp.y = getY(0, y);
        }
        else if(y == -1) {
            mp.x = getX(x, 0);
        }
        else if(y == RESy) { // Last point y
            double y0 = getY(x,RESy-1), v0 = getV(x,RESy-1);
            double y1 = getY(x,RESy-2), v1 = getV(x,RESy-2);
            mp.val = v0 + (v0 - v1) / (y0 - y1) * (1 - y0);
            mp.y = 1;
            mp.x = getX(x, RESy-1);
        }
        else if(x == RESx) { // Last point x
            double x0 = getX(RESx-1,y), v0 = getV(RESx-1,y);
            double x1 = getX(RESx-2,y), v1 = getV(RESx-2,y);
            mp.val = v0 + (v0 - v1) / (x0 - x1) * (1 - x0);
            mp.x = 1;
            mp.y = getY(RESx-1, y);
        }
        else {
            mp.x = getX(x,y);
            mp.y = getY(x,y);
            mp.val = getV(x,y);
        }
        return mp;
    }

    @Override
    public int getPointNum() {
        return RESx * RESy;
    }

    @Override
    public int savePoint(int ptNum) {
        int val = 0;
        // Packs xy into bits 16..23 and val into the low 16 bits. Points run along y first: row
        // is ptNum/RESy, the same order as getChecksum.
        val |= maxes[ptNum/RESy][ptNum%RESy].xy << 16;
        val |= 0xFFFF & maxes[ptNum/RESy][ptNum%RESy].val;
        return val;
    }
    @Override
    public boolean loadPoint(int ptNum, int val) {
        // An out-of-range ptNum returns false with the grid unchanged. Loading a savePoint result
        // restores both fields: 0xA8000 gives xy 0x0A and val 0x8000.
        if(ptNum >= 0 && ptNum < RESx * RESy) {
            maxes[ptNum/RESy][ptNum%RESy].val = 0xFFFF & val;
            maxes[ptNum/RESy][ptNum%RESy].xy = 0xFF & (val >> 16);
            return true;
        }
        return false;
    }
    @Override
    public int getChecksum(){
        int cs = 0;
        for(int x = 0; x < RESx; x++)
            for(int y = 0; y < RESy; y++)
                cs += (maxes[x][y].val ^ maxes[x][y].xy) & 0xffff;
        return cs & 0xffff;
    }
}
