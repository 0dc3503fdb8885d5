/*
 * Affine 2D transform kept as a row-major 3x3 float array, with the index constants naming each
 * cell. setRectToRect builds a fit of one rectangle into another that keeps the aspect ratio, and
 * setConcat composes two such transforms, which MovieEngine chains to place a bitmap on screen.
 */
package jp.co.milarix.jsphoto.movie.engine;

public class MovieMatrix {

    public static final int SCALE_X = 0;
    public static final int SKEW_X = 1;
    public static final int TRANS_X = 2;
    public static final int SKEW_Y = 3;
    public static final int SCALE_Y = 4;
    public static final int TRANS_Y = 5;
    public static final int PERSP_0 = 6;
    public static final int PERSP_1 = 7;
    public static final int PERSP_2 = 8;

    public float[] mat = new float[9];
    
    /**
     * Takes the smaller of the two scale factors so src fits inside dst, then centres it on the
     * axis with room to spare. For src 100x50 into dst 300x300, sx is 3 and sy is 6, so both
     * become 3, and padding (300 - 150) / 2 = 75 is added to ty.
     */
    public void setRectToRect(MovieRect src, MovieRect dst) {
        float sx = dst.width() / src.width();
        float sy = dst.height() / src.height();

        boolean widthWider = false;
        if (sx > sy) {
        	widthWider = true;
        	sx = sy;
        } else {
        	sy = sx;
        }

        float tx = dst.left - src.left * sx;
        float ty = dst.top - src.top * sy;

        float padding;
        if (widthWider) {
        	padding = dst.width() - src.width() * sy;
        } else {
        	padding = dst.height() - src.height() * sy;
        }
        
        padding /= 2.0f;
        
        if (widthWider) {
        	tx += padding;
        } else {
        	ty += padding;
        }
        
        mat[SCALE_X] = sx;
        mat[SCALE_Y] = sy;
        mat[TRANS_X] = tx;
        mat[TRANS_Y] = ty;
        mat[SKEW_X] = mat[SKEW_Y] = mat[PERSP_0] = mat[PERSP_1] = 0;
        mat[PERSP_2] = 1;
    }

    /**
     * Stores a times b, so mapping a point applies b first and then a; the perspective cells of
     * both inputs are ignored and reset to 0, 0, 1. This object must not be a or b, because its
     * cells are overwritten while they are still being read.
     */
    public void setConcat(MovieMatrix a, MovieMatrix b) {
        mat[SCALE_X] = muladdmul(a.mat[SCALE_X], b.mat[SCALE_X],
                                 a.mat[SKEW_X],  b.mat[SKEW_Y]);
        mat[SKEW_X]  = muladdmul(a.mat[SCALE_X], b.mat[SKEW_X],
                                 a.mat[SKEW_X],  b.mat[SCALE_Y]);
        mat[TRANS_X] = muladdmul(a.mat[SCALE_X], b.mat[TRANS_X],
                                 a.mat[SKEW_X],  b.mat[TRANS_Y]);
        mat[TRANS_X] += a.mat[TRANS_X];
                                    
        mat[SKEW_Y]  = muladdmul(a.mat[SKEW_Y],   b.mat[SCALE_X],
                                 a.mat[SCALE_Y],  b.mat[SKEW_Y]);
        mat[SCALE_Y] = muladdmul(a.mat[SKEW_Y],   b.mat[SKEW_X],
                                 a.mat[SCALE_Y],  b.mat[SCALE_Y]);
        mat[TRANS_Y] = muladdmul(a.mat[SKEW_Y],   b.mat[TRANS_X],
                                 a.mat[SCALE_Y],  b.mat[TRANS_Y]);
        mat[TRANS_Y] += a.mat[TRANS_Y];
        
        mat[PERSP_0] = mat[PERSP_1] = 0;
        mat[PERSP_2] = 1;
    }

    private float muladdmul(float a, float b, float c, float d) {
    	return a * b + c * d;
    }
}
