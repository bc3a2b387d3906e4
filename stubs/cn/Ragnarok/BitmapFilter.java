// Stand-in for the bitmap effects library that no registry serves: each style number does the
// effect that garsavia.gifcaption.VisualEffects names at that position, with com.jhlabs:filters.
package cn.Ragnarok;

import android.graphics.Bitmap;

import com.jhlabs.image.BlockFilter;
import com.jhlabs.image.BoxBlurFilter;
import com.jhlabs.image.CompoundFilter;
import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.EdgeFilter;
import com.jhlabs.image.EmbossFilter;
import com.jhlabs.image.ExposureFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GlowFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.MotionBlurFilter;
import com.jhlabs.image.OilFilter;
import com.jhlabs.image.PointFilter;
import com.jhlabs.image.RGBAdjustFilter;
import com.jhlabs.image.SaturationFilter;
import com.jhlabs.image.SharpenFilter;
import com.jhlabs.image.TritoneFilter;
import com.jhlabs.image.UnsharpFilter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

public class BitmapFilter {

    /** Returns a new bitmap with the effect; an unknown style returns the bitmap unchanged. */
    public static Bitmap changeStyle(Bitmap bitmap, int style) {
        BufferedImageOp filter = filter(style);
        if (filter == null) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        filter.filter(image, null).getRGB(0, 0, width, height, pixels, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static BufferedImageOp filter(int style) {
        switch (style) {
            case 1: // Gray
                return new GrayscaleFilter();
            case 2: // Relief
                return new EmbossFilter();
            case 3: // Blurify
                return new BoxBlurFilter(3, 3, 2);
            case 4: // Oilify
                return new OilFilter();
            case 5: // Neon: bright edges on black
                return new CompoundFilter(new EdgeFilter(), new ExposureFilter() {{ setExposure(2f); }});
            case 6: // Pixelate
                return new BlockFilter(8);
            case 7: // TV: dark scan lines
                return new PointFilter() {
                    public int filterRGB(int x, int y, int rgb) {
                        return y % 2 == 0 ? rgb : (rgb & 0xff000000) | (rgb >> 1 & 0x7f7f7f);
                    }
                };
            case 8: // Invert
                return new InvertFilter();
            case 9: // Engrave: the relief lit from the opposite side
                return new EmbossFilter() {{ setAzimuth((float) (Math.PI * 7 / 4)); }};
            case 10: // Oldify: sepia tones
                return new TritoneFilter() {{ setMidColor(0xffa07850); }};
            case 11: // Sharp
                return new SharpenFilter();
            case 12: // Light
                return new ExposureFilter() {{ setExposure(1.8f); }};
            case 13: // Lomo: saturated, with dark corners
                return new CompoundFilter(new SaturationFilter(1.5f), new PointFilter() {
                    int width, height;

                    public void setDimensions(int width, int height) {
                        this.width = width;
                        this.height = height;
                        super.setDimensions(width, height);
                    }

                    public int filterRGB(int x, int y, int rgb) {
                        double dx = 2.0 * x / width - 1, dy = 2.0 * y / height - 1;
                        double light = Math.max(0, 1 - (dx * dx + dy * dy) / 2);
                        int r = (int) ((rgb >> 16 & 0xff) * light), g = (int) ((rgb >> 8 & 0xff) * light);
                        return (rgb & 0xff000000) | r << 16 | g << 8 | (int) ((rgb & 0xff) * light);
                    }
                });
            case 14: // HDR: strong local contrast
                return new UnsharpFilter() {{ setRadius(20); setAmount(1f); }};
            case 15: // Gauss
                return new GaussianFilter(5);
            case 16: // Glowify
                return new GlowFilter();
            case 17: // Sketch: dark lines on white
                return new CompoundFilter(new CompoundFilter(new EdgeFilter(), new GrayscaleFilter()),
                        new InvertFilter());
            case 18: // Motion blur
                return new MotionBlurFilter(10, 0, 0, 0);
            case 19: // Gotham: cold, desaturated and hard
                return new CompoundFilter(new CompoundFilter(new SaturationFilter(0.3f),
                        new ContrastFilter() {{ setContrast(1.4f); }}), new RGBAdjustFilter(-0.1f, 0f, 0.15f));
            default:
                return null;
        }
    }
}
