/*
 * Extends the basic builder by passing the source pixels through ColorizeImageFilter with the
 * colour last given to SetColorize before the images are cut.
 */
package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

class PieceImageGeneratorColored extends PieceImageGeneratorBasic {
	PieceImageGeneratorColored(Image srcImage, Component imageUser)
	{
		super(srcImage, imageUser);
	}


	Color colorizeColor = null;


	Image[] MakeImageSet(PieceDefinition pieceDef)
	{
		int[] oldSrcData = srcData;
		// srcData is swapped for the filtered copy only while the base class cuts the images, then
		// restored. Because GetImageSet caches by id, the colour in effect when an id is first
		// requested is the one kept.
		srcData = new int[srcWidth * srcHeight];

		PixelGrabber pg = new PixelGrabber(
				new FilteredImageSource(
					new MemoryImageSource(srcWidth, srcHeight, oldSrcData, 0, srcWidth),
					new ColorizeImageFilter(colorizeColor)),
				0, 0, srcWidth, srcHeight, srcData, 0, srcWidth);

		try {
			pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			srcData = null;
			Assert.Check(false);
		}

		Image[] newImageSet = super.MakeImageSet(pieceDef);
		srcData = oldSrcData;
		return newImageSet;
	}


	void SetColorize(Color color)
	{
		colorizeColor = color;
	}
}
