package welroren.secsignersigg;

/**
 * A square transformation matrix.
 */
public class Matrix {
    public double[][] elements;

    /**
     * @return the identity matrix of the size.
     */
    public static Matrix create(int size) {
        Matrix m = new Matrix();
        m.elements = new double[size][size];
        for (int i = 0; i < size; i++) m.elements[i][i] = 1;
        return m;
    }
}
