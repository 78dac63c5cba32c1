/*
 * Builds eight images of a piece, one per orientation, and caches them by definition id. Each
 * solid 18-pixel cell is cut into four 9-pixel quarters, and each quarter is copied from the
 * matching quarter of the source tile for its type. The source holds the tile types side by side,
 * 18 pixels wide each.
 */
package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

class PieceImageGeneratorBasic extends PieceImageGenerator {
	PieceImageGeneratorBasic(Image srcImage, Component imageUser)
	{
		super(srcImage, imageUser);
	}


	Hashtable imageCache = new Hashtable(10);


	public Image[] GetImageSet(PieceDefinition pieceDef)
	{
		// The cache is keyed by id, so a second definition with the same id gets the first one's
		// images.
		Integer key = new Integer(pieceDef.Id());
		if (imageCache.containsKey(key))
			return (Image[]) imageCache.get(key);

		Image[] newImageSet = MakeImageSet(pieceDef);
		imageCache.put(key, newImageSet);
		return newImageSet;
	}


	Image[] MakeImageSet(PieceDefinition pieceDef)
	{
		Image[] imageSet = new Image[8];

		for (int orientation = 0; orientation < 8; orientation++)
		{
			int minX = pieceDef.MinX(orientation);
			int minY = pieceDef.MinY(orientation);

			// Image size is the orientation's bounding box in 18-pixel cells: a box 3 cells wide
			// and 2 high gives 54 by 36 pixels.
			int width = 18 * (pieceDef.MaxX(orientation) - minX + 1);
			int height = 18 * (pieceDef.MaxY(orientation) - minY + 1);
			int[] destData = new int[width * height];



			for (int y = minY; y <= pieceDef.MaxY(orientation); y++)
				for (int x = minX; x <= pieceDef.MaxX(orientation); x++)
				{
					//origin for pixel mapping
					int srcX;
					int srcY;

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

					{ //fill image subfield wise
						for (int sfy = 0; sfy < 2; sfy++)
						{
							for (int sfx = 0; sfx < 2; sfx++)
							{
								int type = GetType(pieceDef, x, y, sfx, sfy, orientation);
								srcX = sfx * 9;
								srcY = sfy * 9;
								// The tile type picks an 18-pixel column, so type 3 starts at x
								// 54. The quarter then adds 9 pixels in x and 9 source rows in y.
								int srcUnitOffset = srcX + srcY * srcWidth + 18 * type;

								// Each row copy advances by width in the destination and by
								// srcWidth in the source.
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
		}
		return imageSet;
	}
}
