package fenvalio.dropsession;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Tints a greyscale pixel. Green is taken as the grey level, and blue minus green as the amount of
 * colour, scaled by the given colour.
 */
public class ColorizeImageFilter extends RGBImageFilter {
	int	strength_r, strength_g, strength_b;

	public ColorizeImageFilter (Color c) {
		strength_r = c.getRed();
		strength_g = c.getGreen();
		strength_b = c.getBlue();
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb) {
		int a, r, g, b;
		int i, j;

		a = rgb & 0xff000000;

		// The green value is the grey base, blue minus green
		// is the amount of colour to add
		g = rgb & 0x0000ff00;
		g = g >> 8;
		i = (rgb & 0x000000ff) - g;
		// Each strength times i is masked to bits 8 to 15, which divides by 256. Red is built in
		// place and shifted up together with green.
		r = ((g << 8) + (strength_r * i & 0x0000ff00) + g) << 8;
		j = strength_g * i & 0x0000ff00;
		b = strength_b * i & 0x0000ff00;
		b = b >> 8;
		// Alpha is kept from the input pixel. Channel sums can carry into the next channel, and
		// the mask drops carries above blue-red.
		return (r + j + g + b) & 0x00ffffff | a;
    }   
}
