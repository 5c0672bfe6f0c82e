package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphicsStateTest {
    private static final String PDF = "1 0 obj [/Indexed /DeviceRGB 2 <FF0000 00FF00 0000FF>] endobj\n"
            + "2 0 obj [/Separation /Gold /DeviceCMYK << /FunctionType 2 /C0 [0 0 0 0] /C1 [0 0 1 0] /N 1 >>] endobj\n"
            + "3 0 obj [/Separation /Spot /DeviceRGB 4 0 R] endobj\n"
            + "4 0 obj << /FunctionType 0 /Domain [0 1] /Range [0 1 0 1 0 1] /Size [2] /BitsPerSample 8 /Length 6 >>\n"
            + "stream\n\u00ff\u00ff\u0000\u0000\u0000\u00ff\nendstream endobj\n"
            + "5 0 obj [/CalRGB << /Gamma [1 1 1] >>] endobj\n"
            + "6 0 obj [/Lab << /WhitePoint [0.9505 1 1.089] >>] endobj\n"
            + "7 0 obj [/ICCBased 8 0 R] endobj\n"
            + "9 0 obj [/DeviceCMYK] endobj\n"
            + "10 0 obj << /Type /ExtGState /CA 0.5 /ca .25 >> endobj\n";

    private static ObjectStore store() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(PDF.getBytes(StandardCharsets.ISO_8859_1));
        byte[] icc = ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_GRAY).getData();
        pdf.write(("8 0 obj << /N 1 /Length " + icc.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
        pdf.write(icc);
        pdf.write("\nendstream endobj\n".getBytes(StandardCharsets.ISO_8859_1));
        return new ObjectStore(new PdfReader(pdf.toByteArray()));
    }

    /** the fill colour picked through the colour space array of the object */
    private static Color color(ObjectStore store, int object, float... values) {
        PdfArray array = (PdfArray) store.get(object);
        List<PdfObject> items = new ArrayList<PdfObject>();
        for (int i = 0; i < array.size(); i++) items.add(array.get(i));
        GraphicsState state = new GraphicsState();
        state.setFillColorSpace(state.resolveColorSpace(1, items));
        state.setFillColor(values);
        return (Color) state.getFillPaint();
    }

    @Test
    void picksColoursThroughTheSpacesOfAPdf() throws Exception {
        ObjectStore store = store();
        assertEquals(Color.green, color(store, 1, 1));
        assertEquals(Color.blue, color(store, 1, 7));
        assertEquals(new Color(255, 255, 128), color(store, 2, 0.5f));
        assertEquals(new Color(128, 128, 128), color(store, 3, 0.5f));
        assertEquals(Color.yellow, color(store, 3, 0));
        assertEquals(new Color(187, 187, 187), color(store, 5, 0.5f, 0.5f, 0.5f));
        assertEquals(new Color(118, 118, 118), color(store, 6, 50, 0, 0));
        assertEquals(new Color(187, 187, 187), color(store, 7, 0.5f));
        assertEquals(new Color(0, 255, 255), color(store, 9, 1, 0, 0, 0));

        GraphicsState state = new GraphicsState();
        state.applyExtGState((PdfDictionary) store.get(10));
        assertEquals(0.5f, state.getStrokeAlpha());
        assertEquals(0.25f, state.getFillAlpha());
        assertEquals(Color.black, state.getFillPaint());
    }

    @Test
    void strokeWidthFollowsTheTransform() {
        GraphicsState state = new GraphicsState();
        state.setLineWidth(2);
        Matrix matrix = Matrix.create(3);
        matrix.elements[0][0] = -1.5;
        state.setTransform(matrix);
        BasicStroke stroke = (BasicStroke) state.createStroke();
        assertEquals(3, stroke.getLineWidth());
        assertEquals(1, stroke.getMiterLimit());
        matrix.elements[0][0] = 0;
        matrix.elements[0][1] = 2;
        assertEquals(4, ((BasicStroke) state.createStroke()).getLineWidth());
    }

    @Test
    void clipsIntersect() {
        GraphicsState state = new GraphicsState();
        state.intersectClip(new Area(new Rectangle2D.Double(0, 0, 10, 10)));
        state.intersectClip(new Area(new Rectangle2D.Double(5, 5, 10, 10)));
        assertEquals(new Rectangle2D.Double(5, 5, 5, 5), state.getEffectiveClip().getBounds2D());
        // a clip set on a copy of the saved state leaves the saved clip as it was
        ((GraphicsState) state.clone()).intersectClip(new Area(new Rectangle2D.Double(0, 0, 6, 6)));
        assertEquals(new Rectangle2D.Double(5, 5, 5, 5), state.getEffectiveClip().getBounds2D());
        // an empty intersection takes the new area
        state.intersectClip(new Area(new Rectangle2D.Double(20, 20, 1, 1)));
        assertEquals(new Rectangle2D.Double(20, 20, 1, 1), state.getEffectiveClip().getBounds2D());
        state.clearClipAbove(1);
        assertEquals(null, state.getEffectiveClip());
    }
}
