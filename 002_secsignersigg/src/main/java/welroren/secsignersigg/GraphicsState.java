/*
 * Holds the drawing state a PDF renderer works against: stroke and fill paints with their colour
 * spaces, line style, a transformation matrix, a clip area and the stroke and fill alpha values.
 * resolveColorSpace turns a parsed colour-space array into a ColorSpace by reading ICC profiles,
 * indexed lookup tables, separation tint functions or calibration dictionaries. setStrokeColor and
 * setFillColor then map component values to a Color through the matching space. createStroke
 * builds a BasicStroke from the line settings scaled by the transform, and intersectClip narrows
 * the stored clip Area step by step. clone is a shallow Object.clone, so a copy shares the matrix,
 * dash array and clip objects with its source until one of them is replaced.
 */
package welroren.secsignersigg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

public class GraphicsState implements Cloneable {
    protected Paint strokePaint;
    /**
     * Dash lengths for createStroke; an empty array means a solid line.
     */
    protected float[] dashArray;
    /**
     * Width in user units; createStroke multiplies it by a scale taken from the transform.
     */
    protected float lineWidth;
    /**
     * Never null: setTransform swaps a null argument for a fresh Matrix.create(3), because
     * createStroke reads transform.elements directly.
     */
    protected Matrix transform = Matrix.create(3);
    /**
     * These ints go unchanged into BasicStroke, so lineCap and lineJoin must be BasicStroke CAP_
     * and JOIN_ constants; createStroke raises miterLimit to at least 1.
     */
    protected int miterLimit, dashPhase, lineCap, lineJoin, renderingIntent;
    protected ColorSpace strokeColorSpace;
    private ColorSpace fillColorSpace;
    private Paint fillPaint = Color.black;
    private String strokePatternName, fillPatternName;
    /**
     * Null means this state adds no clip; intersectClip may store the caller's own Area object
     * here.
     */
    private Area clip;
    private Area extraClip;
    private double scaleX;
    private double scaleY;
    /**
     * Both start at 1.0 and are changed only by applyExtGState.
     */
    private float strokeAlpha, fillAlpha;
    private boolean enabled;

    public GraphicsState() {
        strokePaint = Color.black;
        // Both spaces start as type 1, the same type resolveColorSpace falls back to for an empty
        // array.
        fillColorSpace = ColorSpace.create(1);
        strokeColorSpace = ColorSpace.create(1);
        renderingIntent = 0;
        miterLimit = 0;
        lineWidth = (float) 0.0;
        dashArray = new float[0];
        strokeAlpha = 1.0f;
        fillAlpha = 1.0f;
        this.setEnabled(false);
    }

    public Matrix getTransform() {
        return transform;
    }

    public void setTransform(Matrix matrix) {
        if (matrix == null) {
            transform = Matrix.create(3);
        }
        else {
            transform = matrix;
        }
    }

    public ColorSpace getStrokeColorSpace() {
        return strokeColorSpace;
    }

    /**
     * Set the stroke colorspace for this graphics state.
     */
    public void setStrokeColorSpace(ColorSpace colorSpace) {
        strokeColorSpace = colorSpace;
    }

    public void setStrokeColorSpaceType(int type) {
        // A null list makes resolveColorSpace create a bare space of this type without reading any
        // parameters.
        strokeColorSpace = this.resolveColorSpace(type, null);
    }

    /**
     * Set the stroke paint for this graphics state.
     */
    public void setStrokePaint(Paint paint) {
        strokePaint = paint;
    }

    /**
     * Set the stroke paint for this graphics state. The color is picked from the value array using the stroke
     * colorspace.
     */
    public void setStrokeColor(float[] rgb) {
        // The colour is resolved now through the current stroke space, so set the space first;
        // changing the space later does not recolour the stored paint.
        setStrokePaint(pickColor(rgb, false));
    }

    /**
     * get the stroke paint for this graphics state.
     *
     * @return paint
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Set the stroke pattern name for this object
     */
    public void setStrokePatternName(String patternName) {
        strokePatternName = patternName;
    }

    /**
     * Get the stroke pattern name.
     *
     * @return patternName
     */
    public String getStrokePatternName() {
        return strokePatternName;
    }

    public ColorSpace getFillColorSpace() {
        return fillColorSpace;
    }

    public void setFillColorSpace(ColorSpace colorSpace) {
        fillColorSpace = colorSpace;
    }

    public void setFillColorSpaceType(int type) {
        fillColorSpace = this.resolveColorSpace(type, null);
    }

    /**
     * get the fill paint for this graphics state.
     *
     * @return paint
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(Paint paint) {
        fillPaint = paint;
    }

    /**
     * Set the fill paint for this graphics state. The color is picked from the value array using the fill
     * colorspace.
     */
    public void setFillColor(float[] rgb) {
        // Uses the fill space, so setFillColorSpace must come first for the components to be read
        // in the right space.
        setFillPaint(pickColor(rgb, true));
    }

    /**
     * Set the fill pattern name for this object
     */
    public void setFillPatternName(String patternName) {
        fillPatternName = patternName;
    }

    /**
     * With a null list this only creates a space of defaultType. Otherwise the first element names
     * the family, ColorSpace.typeOf maps it to a type, and the following elements are read at
     * fixed positions for that family. The list must be at least as long as its family reads: for
     * example, an indexed array needs four elements, or get throws IndexOutOfBoundsException. An
     * empty list yields type 1, not defaultType.
     */
    public final ColorSpace resolveColorSpace(int defaultType, List<PdfObject> delimList) {
        ColorSpace cs = null;

        if (delimList == null) {
            cs = ColorSpace.create(defaultType);
        }
        else {
            int type;
            PdfName typeName;
            int listSize = delimList.size();
            if (listSize > 0) {
                // The first element must be a PdfName, or the cast throws ClassCastException.
                typeName = (PdfName) delimList.get(0);
                type = ColorSpace.typeOf(typeName.getName());
                if (type == 6) {
                    // ICC based
                    cs = ColorSpace.create(type);
                    PdfObject iccComponent = delimList.get(1);
                    if (iccComponent instanceof PdfDictionary) {
                        PdfDictionary iccProfile = (PdfDictionary) iccComponent;
                        // A ParseException from reading the stream is dropped silently, while any
                        // other failure is logged. In both cases cs stays an ICC-type space with
                        // no profile attached.
                        try {
                            byte[] buffer = iccProfile.getStreamBytes();
                            cs.setIcc(new ICC_ColorSpace(ICC_Profile.getInstance(buffer)));
                            cs.setBaseName("ICC_based");
                        } catch (ParseException pe) {
                        } catch (Exception e) {
                            Log.error("error while loading icc profile from pdf for colorspace in object "
                                   + iccProfile.getObjectNumber());
                        }
                        // Read even if the profile failed to load, so the component count is still
                        // set from N.
                        PdfObject ncomps = iccProfile.get("N");
                        if (ncomps != null) {
                            cs.setComponents((((PdfNumber) ncomps).getValue()));
                        }
                    }
                }
                else if (type == 7) {
                    // indexed: base, hival, lookup
                    cs = ColorSpace.create(type);
                    PdfObject base = delimList.get(1);
                    if (base instanceof PdfName) {
                        cs.setBaseName(((PdfName) base).getName());
                    }

                    PdfObject hival = delimList.get(2);
                    if (hival instanceof PdfInteger) {
                        cs.setHival(((PdfInteger) hival).toInt());
                    }

                    PdfObject lookup = delimList.get(3);
                    if (lookup instanceof PdfDictionary) {
                        try {
                            PdfDictionary dict = (PdfDictionary) lookup;
                            byte[] lut = dict.getStreamBytes();
                            // copy to int values as rgb
                            int[] intVals = new int[lut.length / 3];
                            // Stopping at lut.length - 2 keeps i + 2 inside the array.
                            for (int i = 0, j = 0; i < lut.length - 2; i += 3, j++) {
                                intVals[j] = ((lut[i] & 0xff) << 16) | ((lut[i + 1] & 0xff) << 8) | (lut[i + 2] & 0xff);
                            }
                            cs.setLookup(intVals);
                        } catch (ParseException pe) {
                            Log.error(pe);
                        }
                    }
                    else if (lookup instanceof PdfHexString) {
                        // use the stringvalue
                        String str = ((PdfHexString) lookup).getText();
                        // Each space-separated part is read as a hex number, so "ff 80" gives
                        // {255, 128}. Empty parts stay 0, and one unparsable part drops the whole
                        // table, because setLookup is only reached after the loop finishes.
                        String[] parts = StringUtils.split(str, ' ');

                        int[] values = new int[parts.length];
                        try {
                            for (int i = 0; i < parts.length; i++) {
                                if (parts[i].length() > 0) {
                                    values[i] = Integer.parseInt(parts[i], 16);
                                }
                            }
                            cs.setLookup(values);
                        } catch (Exception e) {
                            Log.error(e);
                        }

                    }
                    else if (lookup instanceof PdfString) {
                        // plain string lookup tables are not handled
                    }
                } // end indexed
                else if (type == 5) {
                    // separation: colorant name, alternate space, tint transform
                    cs = ColorSpace.create(typeName.getName());
                    // expect colorant name
                    PdfName name = (PdfName) delimList.get(1);
                    cs.setColorantName(name.getName());
                    Object base = delimList.get(2);
                    if (base instanceof String) {
                        cs.setBaseName((String) base);
                    }
                    else if (base instanceof PdfName) {
                        cs.setBaseName(((PdfName) base).getName());
                    }
                    else if (base instanceof PdfArray) {
                        PdfArray arr = (PdfArray) base;
                        // For an array alternate space, only the first element's string form
                        // becomes the base name.
                        cs.setBaseName(arr.get(0).toString());
                    }

                    // With exactly four elements the fourth is the tint transform; it is read only
                    // when it is a dictionary.
                    if (listSize == 4) {
                        PdfDictionary dict = null;
                        PdfObject dictOrStream = delimList.get(3);
                        if (dictOrStream instanceof PdfDictionary) {
                            dict = (PdfDictionary) dictOrStream;
                        }
                        if (dict != null) {
                            applyFunctionDictionary(cs, dict);
                        }
                    }
                    else if (listSize >= 5) {
                        // whitepoint/ gammabbm alternate, tint transform, [attributes}
                        PdfObject obj = delimList.get(3);
                        if (obj instanceof PdfDictionary) {
                            applyWhitePointGamma(cs, (PdfDictionary) obj);
                        }
                        obj = delimList.get(4);
                        if (obj instanceof PdfDictionary) {
                            applyFunctionDictionary(cs, (PdfDictionary) obj);
                        }
                    }
                }
                else if (type == 10 || type == 8) {
                    // calibrated spaces with range, white point and gamma
                    cs = ColorSpace.create(type);
                    PdfObject calDict = delimList.get(1);
                    if (calDict instanceof PdfDictionary) {
                        PdfDictionary dict = (PdfDictionary) calDict;
                        // Range is optional, but when it is present it must be an array.
                        PdfArray arr = (PdfArray) dict.get("Range");
                        if (arr != null) {
                            cs.setRange(arr.toFloatArray());
                        }
                        applyWhitePointGamma(cs, dict);
                    }
                }
                else {
                    cs = ColorSpace.create(type);
                }
            }

            // Reached with cs null only when the list was empty.
            if (cs == null) {
                cs = ColorSpace.create(1);
            }
        }

        return cs;
    }

    /**
     * Copies WhitePoint and Gamma when present. A single Gamma number is wrapped as a one-element
     * array, so 2.2 becomes {2.2f} and setGamma always receives float[].
     */
    private final void applyWhitePointGamma(ColorSpace cs, PdfDictionary dict) {
        // white point, gamma
        PdfArray arr = (PdfArray) dict.get("WhitePoint");
        if (arr != null) {
            cs.setWhitePoint(arr.toFloatArray());
        }
        PdfObject obj = dict.get("Gamma");
        if (obj != null) {
            if (obj instanceof PdfArray) {
                cs.setGamma(((PdfArray) obj).toFloatArray());
            }
            else {
                float floatValue = (float) ((PdfNumber) obj).getValue();
                float[] farr = new float[1];
                farr[0] = floatValue;
                cs.setGamma(farr);
            }
        }
    }

    /**
     * Copies each optional function key found in the dictionary onto cs; absent keys leave the
     * earlier values on cs. Size entries must be PdfInteger and N must be a PdfNumber. Afterwards
     * the stream bytes, if any, are passed to cs along with the bits per sample.
     */
    private final void applyFunctionDictionary(ColorSpace cs, PdfDictionary dict) {

        PdfArray arr = (PdfArray) dict.get("Range");
        if (arr != null) {
            cs.setRange(arr.toFloatArray());
        }

        arr = (PdfArray) dict.get("Domain");
        if (arr != null) {
            cs.setDomain(arr.toFloatArray());
        }
        arr = (PdfArray) dict.get("Bounds");
        if (arr != null) {
            cs.setBounds(arr.toFloatArray());
        }

        arr = (PdfArray) dict.get("C0");
        if (arr != null) {
            cs.setC0(arr.toFloatArray());
        }
        arr = (PdfArray) dict.get("C1");
        if (arr != null) {
            cs.setC1(arr.toFloatArray());
        }

        arr = (PdfArray) dict.get("Size");
        if (arr != null) {
            int[] sizeValues = new int[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                sizeValues[i] = ((PdfInteger) arr.get(i)).toInt();
            }
            cs.setSize(sizeValues);
        }
        arr = (PdfArray) dict.get("Decode");
        if (arr != null) {
            cs.setDecode(arr.toFloatArray());
        }
        arr = (PdfArray) dict.get("Encode");
        if (arr != null) {
            cs.setEncode(arr.toFloatArray());
        }

        PdfInteger pint = (PdfInteger) dict.get("FunctionType");
        if (pint != null) {
            cs.setFunctionType(pint.toInt());
        }
        pint = (PdfInteger) dict.get("Order");
        if (pint != null) {
            cs.setOrder(pint.toInt());
        }

        PdfObject value = dict.get("N");
        if (value != null) {
            cs.setComponents(((PdfNumber) value).getValue());
        }

        // Used as bits per sample when the dictionary has no BitsPerSample entry.
        int bpc = 8;

        pint = (PdfInteger) dict.get("BitsPerSample");
        if (pint != null) {
            bpc = pint.toInt();
        }
        // attempt to binary interpret.
        byte[] values = null;
        try {
            values = dict.getStreamBytes();
        } catch (ParseException pe) {
            Log.warn(pe.getMessage());
        }
        if (values != null) {
            try {
                cs.setSeparationStream(values, bpc);
                cs.setStream(values);
            } catch (Exception e) {
                // The log message includes the raw stream decoded as UTF-8 to help diagnose bad
                // sample data.
                Log.error(e, "error getting separation colorspace stream: " + e.getMessage() + "  "
                        + new String(values, StandardCharsets.UTF_8));
            }
        }
    }

    private final Color pickColor(float[] rgb, boolean fill) {
        ColorSpace cs = fill ? fillColorSpace : strokeColorSpace;
        return cs.getColor(rgb);
    }

    /**
     * Create a stroke for stroke operation.
     */
    public Stroke createStroke() {
        // The width is scaled by elements[0][0], or by elements[0][1] when that is zero, as with a
        // quarter-turn rotation; if both are zero it stays unscaled. Example: lineWidth 2 with
        // elements[0][0] = -1.5 gives -3, which the sign flip below turns into 3. The sign flip is
        // needed because BasicStroke rejects a negative width.
        Stroke s = null;

        // scale the line width by the transform
        double[][] elements = transform.elements;
        float width = lineWidth;
        if (elements[0][0] != 0) {
            width *= (float) elements[0][0];
        }
        else if (elements[0][1] != 0) {
            width *= (float) elements[0][1];
        }
        if (width < 0) {
            width = -width;
        }
        // miterlimit <1 is not defined.
        if (miterLimit < 1) {
            // The raised value is written back to the field, so it persists; BasicStroke rejects a
            // miter limit below 1 for the miter join.
            miterLimit = 1;
        }
        // BasicStroke rejects a dash array whose lengths are all zero, which includes an empty
        // array, so the no-dash case uses the solid-stroke constructor.
        if (dashArray.length > 0) {
            s = new BasicStroke(width, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
        }
        else {
            s = new BasicStroke(width, lineCap, lineJoin, miterLimit);
        }

        return s;
    }

    public void setLineCap(int cap) {
        lineCap = cap;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setMiterLimit(int miterl) {
        miterLimit = miterl;
    }

    public void setLineJoin(int join) {
        lineJoin = join;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Sets the clip of the device g2d: the given area if present, otherwise the current shape.
     */
    public void applyClip(Area clip, Shape currentShape, Graphics2D g2d) {
        // The parameter hides the field, so the stored clip is neither read nor changed here; with
        // no area given, the current shape becomes the device clip.
        if (clip != null) {
            g2d.setClip(clip);
        }
        else {
            g2d.setClip(currentShape);
        }
    }

    /** Clear the clip when its height reaches the given value */
    public void clearClipAbove(int y) {
        // Compares the clip's bounding-box height with y, so an 800-high clip is dropped for y =
        // 792 while a 500-high one is kept.
        if (clip != null) {
            Rectangle bounds = clip.getBounds();
            double h = bounds.getHeight();
            if (h >= y) {
                clip = null;
            }
        }
    }

    /**
     * The first call adopts the given Area object itself; later calls intersect a copy of the stored
     * Area, which a clone of this state may share. When the result has zero height, the given Area
     * replaces it.
     */
    public void intersectClip(Area clip) {
        if (this.clip == null) {
            this.clip = clip;
        }
        else {
            this.clip = new Area(this.clip);
            this.clip.intersect(clip);
            if (this.clip.getBounds().getHeight() == 0) {
                this.clip = clip;
            }
        }
    }

    public void setClip(Area clip) {
        // Stores the reference as given; null removes the clip.
        this.clip = clip;
    }

    /**
     * Only clip is returned here, because extraClip is never assigned anywhere in this class and
     * so stays null.
     */
    public Area getEffectiveClip() {
        if (extraClip != null && clip != null) {
            extraClip.intersect(clip);
            return extraClip;
        }
        return clip;
    }

    public static RenderingHints getRenderingHints() {
        // Static and independent of any state; a new set of hints comes from the factory on each
        // call.
        return RenderingHintsFactory.create();
    }

    public Object clone() {
        Object o = null;
        try {
            // This class implements Cloneable, so Object.clone does not throw here; the copy
            // shares every reference field with the original.
            o = super.clone();
        } catch (Exception e) {
        }
        return o;
    }

    public void setRenderingIntent(int i) {
        renderingIntent = i;
    }

    public int getRenderingIntent() {
        return renderingIntent;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }

    public float getStrokeAlpha() {
        return strokeAlpha;
    }

    /**
     * CA sets the stroke alpha and ca the fill alpha, each parsed from the number's string form,
     * for example 0.5. An absent key keeps the current value, and values are stored without
     * clamping.
     */
    public void applyExtGState(PdfDictionary graph) throws ParseException {
        PdfObject num = graph.getNumber("CA");
        if (num != null) {
            strokeAlpha = Float.parseFloat(num.toString());
        }
        num = graph.getNumber("ca");
        if (num != null) {
            fillAlpha = Float.parseFloat(num.toString());
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        // False after construction; this class only stores the flag and never reads it itself.
        enabled = enable;
    }
}
