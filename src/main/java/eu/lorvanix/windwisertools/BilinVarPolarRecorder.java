/*
 * Interpolates a value at a point in the unit square from grid samples fetched through getMax,
 * each with x, y and val. get scales the point to grid indices and tries the four cells around
 * that index until a quad of samples contains the point. It then inverts the bilinear map of that
 * quad to find the point's position in it and interpolates the four values, clamped to their
 * range. A point outside [0,1) gives 0; a point that no tried quad contains gives -1.
 */
package eu.lorvanix.windwisertools;

class BilinVarPolarRecorder extends VarGridPolarRecorderBase{

    public BilinVarPolarRecorder(int sx, int sy) {
        super(sx, sy,3);
    }

    @Override
    public double get(double x, double y) {

        if(x<0 || x>=1)return 0;
        if(y<0 || y>=1)return 0;

        // Truncation picks the index. For example, with RESx 10 and x 0.37, xn is 3.7 and
        // nearest_x_id is 3.
        double xn=RESx*x;
        double yn=RESy*y;

        int nearest_x_id=(int)xn;
        int nearest_y_id=(int)yn;
        boolean point_inside=false;
        max_point_t[] quad=new max_point_t[4];

        // First candidate is the cell below the index in both x and y. Corners are listed in ring
        // order because pinpoly walks them as a closed polygon.
        quad[0]=getMax(nearest_x_id+0,nearest_y_id+0);
        quad[1]=getMax(nearest_x_id-1,nearest_y_id+0);
        quad[2]=getMax(nearest_x_id-1,nearest_y_id-1);
        quad[3]=getMax(nearest_x_id+0,nearest_y_id-1);

        point_inside=pinpoly(quad,x,y);

        // The next three candidates cover the other cells sharing the index sample, each
        // rebuilding all four corners.
        if(!point_inside){
            quad[0]=getMax(nearest_x_id+0,nearest_y_id+0);
            quad[1]=getMax(nearest_x_id-1,nearest_y_id+0);
            quad[2]=getMax(nearest_x_id-1,nearest_y_id+1);
            quad[3]=getMax(nearest_x_id+0,nearest_y_id+1);
            point_inside=pinpoly(quad,x,y);
        }
        if(!point_inside){
            quad[0]=getMax(nearest_x_id+0,nearest_y_id+0);
            quad[1]=getMax(nearest_x_id+1,nearest_y_id+0);
            quad[2]=getMax(nearest_x_id+1,nearest_y_id-1);
            quad[3]=getMax(nearest_x_id+0,nearest_y_id-1);
            point_inside=pinpoly(quad,x,y);
        }
        if(!point_inside) {
            quad[0] = getMax(nearest_x_id + 0, nearest_y_id + 0);
            quad[1] = getMax(nearest_x_id + 1, nearest_y_id + 0);
            quad[2] = getMax(nearest_x_id + 1, nearest_y_id + 1);
            quad[3] = getMax(nearest_x_id + 0, nearest_y_id + 1);
            point_inside = pinpoly(quad, x, y);
        }


        if(!point_inside){
            return -1;
        }

        // The corner values bound the result, since the inverse solve can overshoot for distorted
        // quads.
        double max_val=quad[0].val;
        double min_val=quad[0].val;
        for (int i = 1; i < 4; i++) {
            if (quad[i].val > max_val) {
                max_val = quad[i].val;
            }
            if(quad[i].val<min_val){
                min_val=quad[i].val;
            }
        }


        // Swaps corners 2 and 3. pinpoly needs ring order, while bilinTetra expects a[1] and a[2]
        // adjacent to a[0] and a[3] opposite it.
        max_point_t tmp=quad[3];
        quad[3]=quad[2];
        quad[2]=tmp;

        double result=bilinTetra( quad,x,y);


        if(result>max_val){
            result=max_val;
        }
        else if(result<min_val){
            result=min_val;
        }

        return result;

    }



    // inverse bilinear mapping: finds the quad parameters (u,v) of the point, then interpolates the corner values
    double bilinTetra(max_point_t a[],double p_x,double p_y){

        // The quad maps (u,v) to a0 + u*(a2-a0) + v*(a1-a0) + u*v*(a0-a1-a2+a3). The a, b and c
        // terms are those three vectors, and d is the point relative to a0.
        double ax=-a[0].x+a[2].x;
        double bx=-a[0].x+a[1].x;
        double cx=+a[0].x-a[1].x-a[2].x+a[3].x;
        double dx=p_x-a[0].x;

        double ay=-a[0].y+a[2].y;
        double by=-a[0].y+a[1].y;
        double cy=+a[0].y-a[1].y-a[2].y+a[3].y;
        double dy=p_y-a[0].y;

        double eps=1e-5;

        // Zero terms are replaced by 1e-5 so the divisions below stay finite. A parallelogram,
        // where cx and cy are both zero, therefore still goes through the quadratic form.
        if(cy==0){
            cy=eps;
        }

        if(by==0){
            by=eps;
        }

        if(ax==0){
            ax=eps;
        }

        if(cx==0){
            cx=eps;
        }

        double be2c=2*cx*ay-2*ax*cy;
        double be2c2=2*cx*by-2*bx*cy;

        if(be2c==0){
            be2c=eps;
        }

        if(be2c2==0){
            be2c2=eps;
        }

        // Eliminating v from the x and y equations leaves a quadratic in u; disc is its
        // discriminant, and each root pairs with a matching v.
        double k=bx*ay-ax*by+dx*cy-cx*dy;
        double disc=(cx*ay-ax*cy)*-4*(dx*by-bx*dy)+k*k;

        double u=-(k+Math.sqrt(disc))/be2c;
        double v=(bx*ay-ax*by-dx*cy+cx*dy+Math.sqrt(disc))/be2c2;

        // first root outside the quad: take the other one
        if(!(-1e-5<=u) || !(u<=1.000001) || !(-1e-6<=v) || !(v<=1.0000001)){
            u=(-bx*ay+ax*by-dx*cy+cx*dy+Math.sqrt(disc))/be2c;
            v=-((-bx*ay+ax*by+dx*cy-cx*dy+Math.sqrt(disc))/be2c2);
        }

        // At u=0, v=0 the result is a[0].val, and at u=1, v=1 it is a[3].val. Corner weights
        // always sum to 1.
        double w=1-v;
        return (1-u)*( a[0].val*w+a[1].val*v )+u*( w*a[2].val+v*a[3].val );

    }



    /**
     * Even-odd ray casting: each edge straddling py and crossed to the right of px flips c, so an
     * odd number of crossings means inside. Points exactly on an edge may test either way.
     */
    static boolean pinpoly(max_point_t[] polygon, double px, double py) {
        int nvert = polygon.length;
        int i, j;
        boolean c = false;
        for(i = 0, j = nvert-1; i < nvert; j = i++) {
            if( ((polygon[i].y>py) != (polygon[j].y>py)) && (px < (polygon[j].x-polygon[i].x) * (py-polygon[i].y) / (polygon[j].y-polygon[i].y) + polygon[i].x) ) {
                c = !c;
            }
        }
        return c;
    }


}
