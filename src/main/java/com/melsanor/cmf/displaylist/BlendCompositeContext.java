/*
 * Composites source pixels onto a destination raster through a stack of blend layers, applying a
 * blend mode, opacity and optional mask per layer and handling transparency groups. Callers build
 * the stack with configureLayer, pushLayer and popLayer, may set a mask raster and a style source,
 * and then call compose. compose finds the root raster behind dstIn, uses it as the shared
 * backdrop and hands each visible pixel to the top layer. A plain Layer blends the pixel straight
 * into the destination, while a GroupLayer keeps per-pixel caches of its backdrop, running result
 * and alpha and passes its output on to its parent.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.util.IndexedLongTable;

import java.awt.color.ColorSpace;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class BlendCompositeContext implements CCompositeContext {

    /**
     * Root raster found by compose; layers read backdrop pixels from it in root coordinates and
     * size their caches from its dimensions.
     */
    private Raster backdrop;
    /**
     * Optional mask read in root coordinates; band 0 scales source alpha, and a zero sample leaves
     * that destination pixel unwritten.
     */
    private Raster maskRaster;
    private StyleSource styleSource;
    /**
     * Single-entry cache for CACHED_COLOR holding the last source and destination RGBA and their
     * RGB result; compose fills lastSrc with -1 so the first pixel of each call always misses.
     */
    private int lastSrc[] = new int[4];
    private int lastDst[] = new int[4];
    private int lastResult[] = new int[3];
    /**
     * A destination equal to either of these RGBA values makes CACHED_COLOR copy the source RGB
     * with no colour-space round trip.
     */
    private static int ZERO_RGBA[] = new int[] {0, 0, 0, 0};
    private static int OPAQUE_RGBA[] = new int[] {255, 255, 255, 255};
    private static ColorSpace ALPHA_COLOR_SPACE = new BlendColorSpace();
    /**
     * Mode codes 0 to 11 are handled per channel by blendSeparable, 12 to 15 work on whole RGB
     * triples, and 16 mixes in CMYK with a one-pixel cache.
     */
    static final byte NORMAL = 0;
    static final byte MULTIPLY = 1;
    static final byte SCREEN = 2;
    static final byte OVERLAY = 3;
    static final byte DARKEN = 4;
    static final byte LIGHTEN = 5;
    static final byte COLOR_DODGE = 6;
    static final byte COLOR_BURN = 7;
    static final byte HARD_LIGHT = 8;
    static final byte SOFT_LIGHT = 9;
    static final byte DIFFERENCE = 10;
    static final byte EXCLUSION = 11;
    static final byte HUE = 12;
    static final byte SATURATION = 13;
    static final byte COLOR = 14;
    static final byte LUMINOSITY = 15;
    static final byte CACHED_COLOR = 16;
    /**
     * compose sends pixels to topLayer; bottomLayer is the first layer created and is cleared when
     * popLayer removes it.
     */
    private Layer topLayer;
    private Layer bottomLayer;
    /**
     * Asked once per compose call; an extended fill setting supplies the source CMYK used by
     * CACHED_COLOR.
     */
    interface StyleSource {
        FillSetting getStyle();
    }
    /**
     * Four 0..1 components unpacked from the extended fill colour, or null when the current
     * compose call has none.
     */
    private float fillRgba[];


    /**
     * Creates a base Layer only when the stack is empty, then applies mode, opacity and mask to
     * whatever is on top, which may be a group.
     */
    public void configureLayer(byte b, byte b1, Mask m) {
        if (topLayer == null) {
            topLayer = new Layer();
            bottomLayer = topLayer;
        }
        topLayer.setOptions(b, b1, m);
    }

    public void setMaskRaster(Raster raster) {
        this.maskRaster = raster;
    }

    public void setStyleSource(StyleSource styleSource) {
        this.styleSource = styleSource;
    }

    public boolean isGroup() {
        return topLayer != null && topLayer instanceof GroupLayer;
    }

    /**
     * Links the new group as the current top's child, which a base Layer ignores, so only groups
     * learn about their children.
     */
    public void pushLayer(boolean b, boolean b1, boolean b2) {
        GroupLayer group = new GroupLayer(b, b1, b2, topLayer);
        if (topLayer != null) {
            topLayer.setChild(group);
        }
        topLayer = group;
        if (bottomLayer == null) {
            bottomLayer = topLayer;
        }
    }

    /**
     * A top layer must exist. A base Layer reports no parent, so popping it empties the stack;
     * popping a group returns to its parent and unlinks it.
     */
    public void popLayer() {
        if (topLayer == bottomLayer) {
            bottomLayer = null;
        }
        topLayer = topLayer.parent();
        if (topLayer != null) {
            topLayer.setChild(null);
        }
    }

    /**
     * A group always needs compositing; a plain layer only when its mode, partial opacity or mask
     * would change the output.
     */
    public boolean needsCompositing() {
        return topLayer != null && (topLayer.isActive() || isGroup());
    }

    @Override
    public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
        if (topLayer != null) {
            Raster root = dstIn;
            int sx = 0, sy = 0;
            // Climbs to the root raster, subtracting each level's sample model translation, so sx
            // + x and sy + y address the mask and layer caches in root coordinates.
            while (root.getParent() != null) {
                sx -= root.getSampleModelTranslateX();
                sy -= root.getSampleModelTranslateY();
                root = root.getParent();
            }
            setBackdrop(root);
            int srcRGBA[] = new int[4];
            int dstRGBA[] = new int[4];
            int m;
            // Clears per-call state: the fill colour is read again below and the CACHED_COLOR
            // cache is invalidated.
            fillRgba = null;
            Arrays.fill(lastSrc, -1);
            if (styleSource != null) {
                FillSetting fillSet = styleSource.getStyle();
                if (fillSet != null && fillSet.isExtended()) {
                    int color = fillSet.getExtendedSettings().getRgb();
                    // Splits the packed colour byte by byte, highest first, into four floats; for
                    // example 0xFF800000 becomes 1.0, about 0.502, 0 and 0.
                    fillRgba = new float[]{
                            ((color >> 24) & 0xff) / 255.0f,
                            ((color >> 16) & 0xff) / 255.0f,
                            ((color >> 8) & 0xff) / 255.0f,
                            (color & 0xff) / 255.0f
                    };
                }
            }

            int h = dstOut.getHeight();
            for (int y = 0; y < h; y++) {
                int w = dstOut.getWidth();
                for (int x = 0; x < w; x++) {
                    // Without a mask raster every pixel counts as fully covered.
                    m = maskRaster == null ? 255 : maskRaster.getSample(sx + x, sy + y, 0);
                    if (m != 0) {
                        src.getPixel(x, y, srcRGBA);
                        dstIn.getPixel(x, y, dstRGBA);
                        if (srcRGBA[3] != 0) {
                            // Scales source alpha by the mask sample, e.g. alpha 200 under mask
                            // 128 becomes 200 * 128 / 255 = 100.
                            srcRGBA[3] = srcRGBA[3] * m / 255;
                            // dstRGBA is both input and output, so the layer overwrites it in
                            // place before it is written back.
                            topLayer.composePixel(sx + x, sy + y, srcRGBA, dstRGBA, dstRGBA, true);
                            dstOut.setPixel(x, y, dstRGBA);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dispose() {
    }

    private Raster getBackdrop() {
        return backdrop;
    }

    private void setBackdrop(Raster backdrop) {
        this.backdrop = backdrop;
    }

    private int maxChannel(int[] in) {
        return Math.max(Math.max(in[0], in[1]), in[2]);
    }

    private int minChannel(int[] in) {
        return Math.min(Math.min(in[0], in[1]), in[2]);
    }

    /**
     * Union of two alphas; the truncated product makes the result round up, e.g. 128 and 128 give
     * 256 - 64 = 192.
     */
    private int screenChannel(int a, int b) {
        return a+b-(a*b/255);
    }

    private int multiplyChannel(int a, int b) {
        return (a*b/255);
    }

    /**
     * Same screen formula truncated once at the end, so 128 and 128 give 48896 / 255 = 191, one
     * below screenChannel.
     */
    private int screenChannelAlt(int a, int b) {
        return (255*a + 255*b - a*b)/255;
    }

    /**
     * The first argument chooses the branch: a = 200, b = 100 gives screenChannelAlt(100, 145) =
     * 47975 / 255 = 188.
     */
    private int hardLightChannel(int a, int b) {
        return (a < 128) ? multiplyChannel(b,2*a) : screenChannelAlt(b,2*a-255);
    }

    /**
     * Swaps the arguments so the second value, the destination in blendSeparable, picks multiply
     * or screen.
     */
    private int overlayChannel(int a, int b) {
        return hardLightChannel(b,a);
    }

    private int darkenChannel(int a, int b) {
        return (a < b) ? a : b;
    }

    private int lightenChannel(int a, int b) {
        return (a > b) ? a : b;
    }

    /**
     * A = 128, b = 64 gives 64 / 127, about 0.504, so 128; any quotient above 1 is capped at 255.
     */
    private int colorDodgeChannel(int a, int b) {
        if (a == 255) {
            return a;
        } else {
            double d = b / (255.0 - a);
            return (int)(255*( 1 < d ? 1 : d ));
        }
    }

    /**
     * A = 200, b = 100 gives (155 / 200) = 0.775, so 255 * 0.225 = 57; a zero first value
     * short-circuits to 0.
     */
    private int colorBurnChannel(int a, int b) {
        if (a == 0) {
            return a;
        } else {
            double d = (255.0 - b) / a;
            return (int)(255*( 1 - ( 1 < d ? 1 : d ) ));
        }
    }

    /**
     * A = 64, b = 128 takes the first branch: 0.502 - 0.498 * 0.502 * 0.498, about 0.377, gives
     * 96.
     */
    private int softLightChannel(int a, int b) {
        double x = a/255.0;
        double B = b/255.0;
        if (x < 0.5) {
            return (int)(255 * (B - (1 - 2*x) * B * (1 - B)));
        } else {
            double D = (B < 0.25) ? ((16*B-12)*B+4)*B : StrictMath.sqrt(B);
            return (int)(255 * (B + (2*x - 1) * (D - B)));
        }
    }

    private int differenceChannel(int a, int b) {
        if (a < b) {
            return b-a;
        } else {
            return a-b;
        }
    }

    /**
     * Equal inputs cancel towards black, e.g. 255 and 255 give 0.
     */
    private int exclusionChannel(int a, int b) {
        return (255*a + 255*b - 2*a*b)/255;
    }

    // B(C)=0.30(Cr)+0.59(Cg)+0.11(Cb)
    private int luminance(int[] in) {
        // The weighted sum is truncated towards zero, and channels may be out of 0..255 here while
        // setLuminance works on them.
        return (int)(0.30 * in[0] + 0.59 * in[1] + 0.11 * in[2]);
    }

    /**
     * Shifts all three channels by the same amount so the luminance matches, then clipColor pulls
     * any channel that left 0..255 back toward the luminance.
     */
    private void setLuminance(int[] in, int lum) {
        int d = lum - luminance(in);
        in[0]+=d;
        in[1]+=d;
        in[2]+=d;
        clipColor(in);
    }

    /**
     * Scales each channel's distance from the luminance so the lowest reaches 0, or else the
     * highest reaches 255, keeping the luminance roughly unchanged.
     */
    private void clipColor(int[] in) {
        int l = luminance(in);
        int n = minChannel(in);
        if (n < 0) {
            in[0]=l+((in[0]-l)*l/(l-n));
            in[1]=l+((in[1]-l)*l/(l-n));
            in[2]=l+((in[2]-l)*l/(l-n));
        } else {
            int x = maxChannel(in);
            if (x > 255) {
                in[0]=l+((in[0]-l)*(255-l)/(x-l));
                in[1]=l+((in[1]-l)*(255-l)/(x-l));
                in[2]=l+((in[2]-l)*(255-l)/(x-l));
            }
        }
    }

    // Sat(C)=max.Cc-min.Cc
    private int saturation(int[] in) {
        return maxChannel(in)-minChannel(in);
    }

    private void setSaturation(int[] in, int sat) {
        /*
            Order the channel indices so that Cmax=in[a], Cmid=in[b], Cmin=in[c].
            If Cmax>Cmin
             Cmid=(((Cmid-Cmin).s)/(Cmax-Cmin))
             Cmax=s
            Else
             Cmid=Cmax=0
            Fi
            Cmin=0
         */
        int a=0, b=1, c=2;
        if (in[a] < in[b]) {
            // swap a and b
            int t=a; a=b; b=t;
        }
        if (in[c] > in[a]) {
            // c becomes the maximum, a the middle, b the minimum
            int t=c; c=b; b=a; a=t;
        } else if (in[c] > in[b]) {
            // swap b and c
            int t=b; b=c; c=t;
        }
        // Example: {200, 100, 50} with sat 100 becomes {100, 50 * 100 / 150 = 33, 0}; all-equal
        // channels become all zero.
        if (in[a] > in[c]) {
            in[b]=(((in[b]-in[c])*sat)/(in[a]-in[c]));
            in[a]=sat;
        } else {
            in[a]=0;
            in[b]=0;
        }
        in[c]=0;
    }

    /**
     * Source hue with the destination's saturation and luminance.
     */
    private void blendHue(int[] src, int[] dst, int[] out) {
        out[0] = src[0];
        out[1] = src[1];
        out[2] = src[2];
        setSaturation(out,saturation(dst));
        setLuminance(out,luminance(dst));
    }

    /**
     * Destination hue and luminance with the source's saturation.
     */
    private void blendSaturation(int[] src, int[] dst, int[] out) {
        out[0] = dst[0];
        out[1] = dst[1];
        out[2] = dst[2];
        setSaturation(out,saturation(src));
        setLuminance(out,luminance(dst));
    }

    /**
     * Source hue and saturation with the destination's luminance.
     */
    private void blendColor(int[] src, int[] dst, int[] out) {
        out[0] = src[0];
        out[1] = src[1];
        out[2] = src[2];
        setLuminance(out,luminance(dst));
    }

    /**
     * Destination hue and saturation with the source's luminance.
     */
    private void blendLuminosity(int[] src, int[] dst, int[] out) {
        out[0] = dst[0];
        out[1] = dst[1];
        out[2] = dst[2];
        setLuminance(out,luminance(src));
    }

    // Combines in CMYK, taking each non-zero source component over the destination one; the last result is cached.
    private void blendColorCached(int src[], int dst[], int out[]) {
        // The cache compares all four RGBA values of both pixels, so only a run of identical
        // inputs reuses the previous result.
        if (Arrays.equals(src, lastSrc) && Arrays.equals(dst, lastDst)) {
            System.arraycopy(lastResult, 0, out, 0, 3);
        } else if (Arrays.equals(dst, ZERO_RGBA) || Arrays.equals(dst, OPAQUE_RGBA)) {
            System.arraycopy(src, 0, out, 0, 3);
        } else {
            float dDST[] = {dst[0] / 255.0f, dst[1] / 255.0f, dst[2] / 255.0f};
            float[] dCMYK = ALPHA_COLOR_SPACE.fromRGB(dDST);
            // An extended fill colour from the style source takes the place of the converted
            // source pixel.
            float[] sCMYK = fillRgba;
            if (sCMYK == null) {
                float dSRC[] = {src[0] / 255.0f, src[1] / 255.0f, src[2] / 255.0f};
                sCMYK = ALPHA_COLOR_SPACE.fromRGB(dSRC);
            }
            float[] blendCMYK = new float[4];
            for (int i = 0; i < 4; i++) {
                // A source component above zero wins; otherwise the destination component is kept,
                // e.g. source cyan 0 leaves the destination's cyan.
                blendCMYK[i] = 0 < sCMYK[i] ? sCMYK[i] : dCMYK[i];
            }
            float[] blendRGB = ALPHA_COLOR_SPACE.toRGB(blendCMYK);
            for (int i = 0; i < 3; i++) {
                out[i] = (int)(blendRGB[i] * 255);
            }
            System.arraycopy(src, 0, lastSrc, 0, 4);
            System.arraycopy(dst, 0, lastDst, 0, 4);
            System.arraycopy(out, 0, lastResult, 0, 3);
        }
    }

    /**
     * Minimal four-component colour space with plain RGB and CMYK formulas and no CIEXYZ
     * conversion.
     */
    static class BlendColorSpace extends ColorSpace {

        public BlendColorSpace() {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        @Override
        public float[] toRGB(float[] in) {
            float c = in[0];
            float m = in[1];
            float y = in[2];
            float k = in[3];
            float r = (1 - c) * (1 - k);
            float g = (1 - m) * (1 - k);
            float b = (1 - y) * (1 - k);
            return new float[] {r, g, b};
        }

        @Override
        public float[] fromRGB(float[] in) {
            float r = in[0];
            float g = in[1];
            float b = in[2];
            float k = 1 - Math.max(r, Math.max(g, b));
            // Pure black is returned directly because 1 - k would be zero in the divisions below.
            if (k == 1) {
                return new float[] {0, 0, 0, 1};
            }
            float c = (1 - r - k) / (1 - k);
            float m = (1 - g - k) / (1 - k);
            float y = (1 - b - k) / (1 - k);
            return new float[] {c, m, y, k};
        }

        private float clamp01(float d) {
            return Math.min(Math.max(0, d), 1);
        }

        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    };

    /**
     * Codes 0 to 11, and any negative byte, take the per-channel path.
     */
    private boolean isSeparable(byte b) {
        return b <= 11;
    }

    /**
     * The first argument is the source channel and the second the destination; unknown codes
     * return the source channel.
     */
    private int blendSeparable(byte b, int c, int cs) {
        int out;
        switch(b) {
            case NORMAL: out=c; break;
            case SCREEN: out=screenChannelAlt(c,cs); break;
            case MULTIPLY: out=multiplyChannel(c,cs); break;
            case OVERLAY: out=overlayChannel(c,cs); break;
            case DARKEN: out=darkenChannel(c,cs); break;
            case LIGHTEN: out=lightenChannel(c,cs); break;
            case COLOR_DODGE: out=colorDodgeChannel(c,cs); break;
            case COLOR_BURN: out=colorBurnChannel(c,cs); break;
            case HARD_LIGHT: out=hardLightChannel(c,cs); break;
            case SOFT_LIGHT: out=softLightChannel(c,cs); break;
            case DIFFERENCE: out=differenceChannel(c,cs); break;
            case EXCLUSION: out=exclusionChannel(c,cs); break;
            default: out=c;
        }
        return out;
    }

    // Blends the RGB channels of two pixels with the given mode.
    private void blendPixel(byte b, int[] c, int[] cs, int[] out) {
        if (isSeparable(b)) {
            out[0] = blendSeparable(b, c[0], cs[0]);
            out[1] = blendSeparable(b, c[1], cs[1]);
            out[2] = blendSeparable(b, c[2], cs[2]);
        } else {
            // A mode code above 16 matches no case and leaves out unchanged.
            switch (b) {
                case HUE: blendHue(c, cs, out); break;
                case SATURATION: blendSaturation(c, cs, out); break;
                case COLOR: blendColor(c, cs, out); break;
                case LUMINOSITY: blendLuminosity(c, cs, out); break;
                case CACHED_COLOR: blendColorCached(c, cs, out); break;
            }
        }
    }

    /**
     * Blends pixels straight onto the backdrop with one mode, opacity and optional mask; also the
     * bottom of any group chain.
     */
    private class Layer {

        protected byte blendMode;
        protected int opacity;
        protected Mask mask;

        private Layer() {
            blendMode = 0;
            opacity = 255;
        }

        private void setOptions(byte b, byte b1, Mask m) {
            blendMode = b;
            // Masks the byte so opacity spans 0 to 255 rather than going negative.
            opacity = b1 & 0xff;
            mask = m;
        }

        protected boolean isActive() {
            return blendMode != NORMAL || (opacity > 0 && opacity < 255) || mask != null;
        }

        protected Layer parent() {
            return null;
        }

        protected void setChild(Layer child) {
        }

        protected void fetchPixel(int x, int y, int[] pixel, boolean mbz) {
            getBackdrop().getPixel(x, y, pixel);
        }

        protected int width() {
            return getBackdrop().getWidth();
        }

        protected int height() {
            return getBackdrop().getHeight();
        }

        /**
         * Zero opacity leaves out untouched; otherwise the effective source alpha is united with
         * the destination alpha, e.g. 128 over 128 gives 192.
         */
        protected void composePixel(int x, int y, int src[], int dst[], int out[], boolean mbz) {
            int alpha;
            if (opacity > 0) {
                if (mask == null) {
                    alpha = src[3] * opacity / 255;
                } else {
                    alpha = (int)(mask.valueAt(x, y) * src[3] * opacity / 255.0);
                }
                int resultAlpha = screenChannel(alpha, dst[3]);
                blendInto(blendMode, resultAlpha, alpha, src, dst, out);
            }
        }

        /**
         * Weights the backdrop colour by Ab(255 - As), the source by As(255 - Ab) and the blend
         * result by both alphas, then divides by the result alpha Ba.
         */
        private int mixChannel(int Ba, int Cs, int Cb, int As, int Ab, int Br) {
            return (Ab * (255 - As) * Cb + (255 - Ab) * As * Cs + Ab * As * Br) / (255 * Ba);
        }

        private void blendInto(byte b, int resultAlpha, int alpha, int[] c, int[] cs, int[] out) {
            int[] blended = new int[3];
            blendPixel(b, c, cs, blended);
            // A zero result alpha leaves the colour channels as they were, since the division
            // would be by zero.
            if (resultAlpha != 0) {
                out[0] = mixChannel(resultAlpha, c[0], cs[0], alpha, cs[3], blended[0]);
                out[1] = mixChannel(resultAlpha, c[1], cs[1], alpha, cs[3], blended[1]);
                out[2] = mixChannel(resultAlpha, c[2], cs[2], alpha, cs[3], blended[2]);
            }
            out[3] = resultAlpha;
        }
    }

    /**
     * Transparency group that remembers, for each root pixel, the backdrop it started from, its
     * running result and its accumulated alpha, then forwards its output to its parent.
     */
    private class GroupLayer extends Layer {

        private boolean knockout = false;
        private boolean useBackdrop = false;
        private boolean isolated = false;
        /**
         * Caches indexed by root pixel; the code takes Long.MAX_VALUE as no entry, which a packed
         * int widened to long can never equal.
         */
        private IndexedLongTable colorCache;
        private IndexedLongTable resultCache;
        private IndexedLongTable alphaCache;
        private Layer parentLayer = null;
        private Layer childLayer = null;
        private int resultPixel[] = new int[4];
        private int backdropPixel[] = new int[4];
        private int tempPixel[] = new int[4];


        private GroupLayer(boolean knockout, boolean useBackdrop, boolean isolated, Layer parentLayer) {
            this.knockout = knockout;
            this.useBackdrop = useBackdrop;
            this.isolated = isolated;
            this.parentLayer = parentLayer;
        }

        @Override
        protected Layer parent() {
            return this.parentLayer;
        }

        @Override
        protected void setChild(Layer child) {
            this.childLayer = child;
        }

        @Override
        protected boolean isActive() {
            return true;
        }

        @Override
        protected void fetchPixel(int x, int y, int[] pixel, boolean backdrop) {
            if (backdrop && this.childLayer != null) {
                ((GroupLayer)this.childLayer).fetchCachedPixel(x, y, pixel);
            } else {
                this.ensureBuffers();
                long rgba = this.resultCache.get(x, y);
                if (rgba != Long.MAX_VALUE) {
                    unpackArgb((int)rgba, pixel);
                } else {
                    if (this.knockout) {
                        pixel[3] = pixel[2] = pixel[1] = pixel[0] = 0;
                    } else {
                        this.fetchCachedPixel(x, y, pixel);
                    }
                    this.resultCache.set(x, y, packArgb(pixel));
                }
            }
        }

        /**
         * Fills the backdrop cache on first access from the root raster, or from the parent's
         * current result when there is a parent.
         */
        private void fetchCachedPixel(int x, int y, int pixel[]) {
            this.ensureBuffers();
            long cachedPixel = this.colorCache.get(x, y);
            if (cachedPixel != Long.MAX_VALUE) {
                unpackArgb((int)cachedPixel, pixel);
                return;

            }
            if (this.parentLayer == null) {
                getBackdrop().getPixel(x, y, pixel);

            } else {
                this.parentLayer.fetchPixel(x, y, pixel, false);
            }
            this.colorCache.set(x, y, packArgb(pixel));
        }

        @Override
        protected int width() {
            if (this.parentLayer == null) {
                return getBackdrop().getWidth();

            }
            return this.parentLayer.width();
        }

        @Override
        protected int height() {
            if (this.parentLayer == null) {
                return getBackdrop().getHeight();

            }
            return this.parentLayer.height();
        }

        @Override
        protected void composePixel(int x, int y, int[] src, int[] dst, int[] out, boolean backdrop) {
            if (this.opacity == 0) {
                return;
            }
            this.ensureBuffers();
            int pixel2[] = this.backdropPixel;
            this.fetchCachedPixel(x, y, pixel2);
            int pixel3[] = this.resultPixel;
            this.fetchPixel(x, y, pixel3, backdrop);
            int alpha = (int)((this.mask == null) ? (src[3] * this.opacity / 255) : (this.mask.valueAt(x, y) * src[3] * this.opacity / 255.0));
            long groupAlpha = this.alphaCache.get(x, y);
            // Unites the group's stored alpha, zero on first touch, with this pixel's alpha; the
            // sum is saved for the next pixel at this spot.
            int alpha2 = screenChannel((groupAlpha == Long.MAX_VALUE) ? 0 : ((int)groupAlpha), alpha);
            // Result alpha over the backdrop: with useBackdrop only this pixel's alpha counts,
            // otherwise the group's accumulated alpha.
            int alpha3 = screenChannel(pixel2[3], this.useBackdrop ? alpha : alpha2);
            this.alphaCache.set(x, y, alpha2);
            int pixel4[] = out;
            // Only the root group writes to out; nested groups build their output in tempPixel and
            // leave out to the parent.
            if (this.parentLayer != null) {
                pixel4 = this.tempPixel;
            }
            if (this.useBackdrop) {
                this.blendWithBackdrop(this.blendMode, pixel2, pixel3, alpha, alpha3, src);
            } else {
                this.blendGroup(this.blendMode, pixel3, alpha, alpha3, src);
            }
            pixel3[3] = alpha3;
            this.resultCache.set(x, y, packArgb(pixel3));
            // Non-knockout groups strip the backdrop's share from the result; knockout groups show
            // the result colour as is.
            if (!this.knockout) {
                this.applyAlpha(pixel4, pixel3, pixel2, alpha2);
            } else {
                System.arraycopy(pixel3, 0, pixel4, 0, 3);
            }
            // Isolated groups mix their output over the backdrop by the group alpha and report it
            // as opaque.
            if (this.isolated) {
                pixel4[0] = ((255 - alpha2) * pixel2[0] + alpha2 * pixel4[0]) / 255;
                pixel4[1] = ((255 - alpha2) * pixel2[1] + alpha2 * pixel4[1]) / 255;
                pixel4[2] = ((255 - alpha2) * pixel2[2] + alpha2 * pixel4[2]) / 255;
                pixel4[3] = 255;
            } else {
                pixel4[3] = alpha2;
            }
            if (this.parentLayer != null) {
                this.parentLayer.composePixel(x, y, pixel4, this.backdropPixel, out, true);
            }
        }

        /**
         * Composites the source directly over the group's original backdrop, using the running
         * result only as the blend partner, and writes into ab.
         */
        private void blendWithBackdrop(byte b, int[] cb, int[] ab, int Ar, int Aa, int[] cs) {
            if (Aa > 0) {
                int n3[] = new int[3];
                blendPixel(b, cs, ab, n3);
                ab[0] = this.mixGroupChannelAlt(Aa, Ar, cb[3], cs[0], cb[0], n3[0]);
                ab[1] = this.mixGroupChannelAlt(Aa, Ar, cb[3], cs[1], cb[1], n3[1]);
                ab[2] = this.mixGroupChannelAlt(Aa, Ar, cb[3], cs[2], cb[2], n3[2]);
            }
        }

        /**
         * Blends the source into the running result; e.g. Ba = 255, Am = 128, Aa = 255, Cr = 200,
         * Cb = 100, Br = 50 gives 4870500 / 65025 = 74.
         */
        private void blendGroup(byte b, int[] ab, int Ar, int Aa, int[] cs) {
            if (Aa > 0) {
                int n3[] = new int[3];
                blendPixel(b, cs, ab, n3);
                ab[0] = this.mixGroupChannel(Aa, Ar, ab[3], cs[0], ab[0], n3[0]);
                ab[1] = this.mixGroupChannel(Aa, Ar, ab[3], cs[1], ab[1], n3[1]);
                ab[2] = this.mixGroupChannel(Aa, Ar, ab[3], cs[2], ab[2], n3[2]);
            }
        }

        /**
         * Skipped when the group alpha is zero, leaving bc as it was.
         */
        private void applyAlpha(int[] bc, int[] bd, int[] ab, int Am) {
            if (Am > 0) {
                bc[0] = this.groupAlpha(bd[0], ab[0], ab[3], Am);
                bc[1] = this.groupAlpha(bd[1], ab[1], ab[3], Am);
                bc[2] = this.groupAlpha(bd[2], ab[2], ab[3], Am);
            }
        }

        private int mixGroupChannel(int Ba, int Am, int Aa, int Cr, int Cb, int Br) {
            return (255 * (Ba - Am) * Cb + Am * ((255 - Aa) * Cr + Aa * Br)) / (255 * Ba);
        }

        private int mixGroupChannelAlt(int Ba, int Ar, int Aa, int Cr, int Cb, int Br) {
            return ((255 - Ar) * Aa * Cb + (255 - Aa) * Ar * Cr + Aa * Ar * Br) / (255 * Ba);
        }

        /**
         * Pushes a away from the backdrop b by aA(255 - Am) / (255 Am); with a transparent
         * backdrop the result is kept.
         */
        private int groupAlpha(int a, int b, int aA, int Am) {
            int out;
            if (aA > 0) {
                out = a + (a - b) * (255 * aA - aA * Am) / (255 * Am);
            } else {
                out = a;
            }
            return out;
        }

        /**
         * Allocates the three caches together on first use, sized from the root backdrop.
         */
        void ensureBuffers() {
            if (this.colorCache == null) {
                int width = this.width();
                int height = this.height();
                this.colorCache = new IndexedLongTable(width, height);
                this.resultCache = new IndexedLongTable(width, height);
                this.alphaCache = new IndexedLongTable(width, height);
            }
        }
    }

    /**
     * Packs the four 8-bit channels of an RGBA pixel into one int, red in the highest byte.
     */
    private int packArgb(int rgba[]) {
        // Channels must already lie in 0..255, or they spill into neighbouring bytes; red 128 or
        // more makes the int negative.
        return rgba[0] << 24 | rgba[1] << 16 | rgba[2] << 8 | rgba[3];
    }

    /**
     * Unpacks an int made by packArgb into the four channels of an RGBA pixel.
     */
    private void unpackArgb(int argb, int rgba[]) {
        // Masking after the arithmetic shift keeps each channel in 0..255 even when the packed int
        // is negative.
        rgba[0] = (argb >> 24) & 0xff;
        rgba[1] = (argb >> 16) & 0xff;
        rgba[2] = (argb >> 8) & 0xff;
        rgba[3] = (argb) & 0xff;
    }
}
