/*
 * Builds eight orientation images on every call, without caching, and cuts each cell's quarters
 * from a large texture instead of a fixed tile. A random offset places the piece within the
 * texture, and a random start chooses among four row bands per mirror state. The offset is turned
 * a quarter after each image. The source is laid out as five type columns, each srcNumUnits cells
 * wide, and eight row bands, each srcNumUnits cells high.
 */
package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.util.Random;

class PieceImageGeneratorTextured extends PieceImageGenerator {
	PieceImageGeneratorTextured(Image srcImage, Component imageUser)
	{
		super(srcImage, imageUser);
	}


	//per orientation: whether the texture window is shifted by the spare units
	static final int[] difDeltaX = new int[] { 0, 1, 1, 0, 0, 0, 1, 1 };
	static final int[] difDeltaY = new int[] { 0, 0, 1, 1, 1, 0, 0, 1 };

	//units of 18 pixels per tile type; the source holds 5 types side by side
	int srcNumUnits = srcWidth / 90;

	Random rndGen = new Random();


	public Image[] GetImageSet(PieceDefinition pieceDef)
	{
		Image[] imageSet = new Image[8];
		//according to field dimension
		int pictOffX = Math.abs(rndGen.nextInt()) % (pieceDef.Size() - pieceDef.MaxX(0) + pieceDef.MinX(0)) - pieceDef.MinX(0);//orientation 0 -> no delta needed
		int pictOffY = Math.abs(rndGen.nextInt()) % (pieceDef.Size() - pieceDef.MaxY(0) + pieceDef.MinY(0)) - pieceDef.MinY(0);

		int zylinderOri = Math.abs(rndGen.nextInt()) % 4;
		// Texture cells beyond the piece size; difDelta decides, per orientation, whether the
		// window moves by them.
		int srcExtraUnits = srcNumUnits - pieceDef.Size();

		for (int orientation = 0; orientation < 8; orientation++)
		{
			int srcX;
			int srcY;

			int minX = pieceDef.MinX(orientation);
			int minY = pieceDef.MinY(orientation);
			int width = 18 * (pieceDef.MaxX(orientation) - minX + 1);
			int height = 18 * (pieceDef.MaxY(orientation) - minY + 1);
			int[] destData = new int[width * height];

			int difXY;

			// For pieces mirrored along x, orientations 4-7 use the table entry 4+((o+2)%4), so
			// orientation 4 uses entry 6 and orientation 5 uses entry 7.
			if (orientation <= 3 || !pieceDef.MirrorX())
				difXY = orientation;
			else
                difXY = 4 + ((orientation + 2) % 4);

			// Pixel offset of the texture window: cell offsets in x and y times 18, plus a row
			// band chosen by (orientation+zylinderOri)%4, with orientations 4-7 using the second
			// group of four bands.
			int pictUnitOffset = (pictOffX - pieceDef.RotDeltaX(orientation) + srcExtraUnits * difDeltaX[difXY]) * 18
					+ (pictOffY - pieceDef.RotDeltaY(orientation) + srcExtraUnits * difDeltaY[difXY]) * 18 * srcWidth
					+ ((orientation + zylinderOri) % 4 +
						(orientation / 4) * 4) * srcWidth * 18 * srcNumUnits;

			for (int y = minY; y <= pieceDef.MaxY(orientation); y++)
				for (int x = minX; x <= pieceDef.MaxX(orientation); x++)
				{
					int destUnitOffset;
					if (!pieceDef.IsSolid(x, y, orientation))
					{
						destUnitOffset = (x - minX) * 18 + (y - minY) * 18 * width;
						for (int k = 0; k < 18; k++) {
							System.arraycopy(zeroData, 0, destData, destUnitOffset, 18);
							destUnitOffset += width;
						}
					}
					else
					{
						for (int sfy = 0; sfy < 2; sfy++)
						{
							for (int sfx = 0; sfx < 2; sfx++)
							{
								// Unlike the basic builder, quarters are read at the cell's own
								// position in the texture, so neighbouring cells get neighbouring
								// texture.
								srcX = x * 2 + sfx;
								srcY = y * 2 + sfy;

								int type = GetType(pieceDef, x, y, sfx, sfy, orientation);

								// The type moves the read across by whole type columns of
								// srcNumUnits cells each.
								int srcUnitOffset = pictUnitOffset + srcX * 9 + srcY * 9 * srcWidth + srcNumUnits * 18 * type;
								destUnitOffset = ((x - minX) * 2 + sfx) * 9 + ((y - minY) * 2 + sfy) * 9 * width;
								for (int k = 0; k < 9; k++) {
									System.arraycopy(srcData, srcUnitOffset, destData, destUnitOffset, 9);
									srcUnitOffset += srcWidth;
									destUnitOffset += width;
								}
							}
						}
					}
				}
			imageSet[orientation] = imageUser.createImage(new MemoryImageSource(width, height, destData, 0, width));

            // next orientation with tangent vectors rotated mathematically positive
			int oldOffX = pictOffX;
			// Maps (x,y) to (-y,x); for example, (1,0) becomes (0,1).
			pictOffX = -pictOffY;
			pictOffY = oldOffX;

			// When exactly one of MirrorX and an odd zylinderOri holds, the band start moves by
			// two for the mirrored images. With MirrorX false and zylinderOri 1, orientations 4-7
			// use bands 7, 4, 5, 6 instead of 5, 6, 7, 4.
			if (orientation == 3 && pieceDef.MirrorX() ^ (zylinderOri % 2 == 1))
				zylinderOri += 2;
		}
		return imageSet;
	}

}
