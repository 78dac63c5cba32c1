/*
 * Base class for the piece image builders. The constructor grabs the source image's pixels once
 * into srcData, stored row-major with srcWidth pixels per row. Subclasses supply GetImageSet,
 * which turns a PieceDefinition into images. GetType sorts each 9-pixel quarter of an 18-pixel
 * cell into one of five tile types by its solid neighbours; subclasses use that type to choose
 * which source pixels to copy.
 */
package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;

// framework for PieceImageGeneratorX (X=Basic,Colored,Textured)
abstract class PieceImageGenerator {
	private static final int SOLID = 0;
	private static final int HOR_EDGE = 1;
	private static final int VERT_EDGE = 2;
	private static final int EXT_CORNER = 3;
	private static final int INT_CORNER = 4;

	Component imageUser;

	int[] srcData;
	int srcWidth;
	int srcHeight;
	int[] zeroData;// one empty row of 18 pixels


	PieceImageGenerator(Image srcImage, Component imageUser)
	{
		this.imageUser = imageUser;
		this.srcWidth = srcImage.getWidth(null);
		this.srcHeight = srcImage.getHeight(null);

		srcData = new int[this.srcWidth * this.srcHeight];

		PixelGrabber pg = new PixelGrabber(srcImage, 0, 0, this.srcWidth, this.srcHeight, srcData, 0, this.srcWidth);
		try {
			pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			srcData = null;
			Assert.Check(false);
		}

		// Copied row by row to blank the empty cells inside a bounding box.
		zeroData = new int[18];
		for (int i = 0; i < 18; i++)
			zeroData[i] = 0;
	}


	abstract public Image[] GetImageSet(PieceDefinition pieceDef);


	//classifies a quarter of a cell by its solid neighbours
	int GetType(PieceDefinition pieceDef, int pieceX, int pieceY, int subX, int subY, int orientation)
	{
		// subX and subY are 0 or 1 and choose the quarter; the neighbour lies one cell left or up
		// for 0 and right or down for 1. For example, quarter (1,0) of cell (2,2) checks cell
		// (3,1).
		int otherX = pieceX + 2 * subX - 1;
		int otherY = pieceY + 2 * subY - 1;

		boolean corner = pieceDef.IsSolid(otherX, otherY, orientation);
		boolean vert = pieceDef.IsSolid(pieceX, otherY, orientation);
		boolean hor = pieceDef.IsSolid(otherX, pieceY, orientation);

		// Example: solid cells above and to the left with an empty diagonal give INT_CORNER.
		if (!vert && !hor)
			return EXT_CORNER;
		if (!vert)
			return HOR_EDGE;
		if (!hor)
			return VERT_EDGE;
		if (corner)
			return SOLID;
		return INT_CORNER;
	}
}
