package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

class BoardImageGeneratorTextured extends BoardImageGenerator {
	/** Source constants **/
	// Cell types used when mapping the obstacles of the board
	private static final int EMPTY            = 0;  // No obstacle
	private static final int SOLID            = 1;  // Single obstacle square
	private static final int SOLID_HORIZONTAL = 2;  // Part of a horizontal bar
	private static final int SOLID_VERTICAL   = 3;  // Part of a vertical bar

	/** Board size the source image is drawn for **/
	private static final int BOARDSIZE_IMG = 9;

	/** Other **/
	private static final int FRAMEWIDTH         = 22;  // Frame img. width
	/**
	 * Counts 0 to 6 and is reset by PutObstacles, so each board image repeats the same sequence of
	 * single-square variants.
	 */
	int unitObstacleOffset;                            // Next single unit obstacle variant

	/**
	 * Initialises the image generator and grabs the pixels of the source image.
	 */
	BoardImageGeneratorTextured(Image image, Component watcher) {
		super(image, watcher);

		// Get pixel data from source
		PixelGrabber grabber =
			  new PixelGrabber(image.getSource(), 0, 0, srcWidth, srcHeight, 
					srcData, 0, srcWidth);
		try {
			grabber.grabPixels();
		} 
		catch (InterruptedException e) {
			// The grab is abandoned on interrupt; srcData is left null, so later copies cannot run
			// on half-filled pixels.
			srcData = null;
			Assert.Check(false);
		}
	}

	public Image GetBoardImage() {
		int	x, y;

		// Each cell is 18 pixels and the source is addressed in 9-pixel units, so a board cell is
		// 2 units; the +2 adds a one-cell frame on each side. A 9 by 9 board gives a 198 by 198
		// image.
		dstWidth = (boardDef.XSize() + 2) * 18;
		dstHeight = (boardDef.YSize() + 2) * 18;
		dstData = new int[dstWidth * dstHeight];

		// Insert the playing field drawing to the destination image	
		for (y = -1; y <= boardDef.YSize(); y++)
			for (x = -1; x <= boardDef.XSize(); x++)
				SrcDstCopy(2 * x + 2 + FRAMEWIDTH *
					(boardDef.Profile(x, y) == BoardDefinition.GOAL ? 1 : 0),
					2 * y + 2,
					2 * x + 2,
					2 * y + 2,
					2, 2, false);

		// Insert the edges to the destination image
		x = 1;  // Frame index in x-direction
		// Source offsets subtract XSize from BOARDSIZE_IMG so that a board smaller than the source
		// drawing takes the right-hand part of the drawn edge. The top edge starts after the
		// entrance width.
		SrcDstCopy(
			3 + 2
				* (   boardDef.WidthTopEntrance()
					+ BOARDSIZE_IMG
					- boardDef.XSize())
				+ x * FRAMEWIDTH,
			0, 
			3 + 2
				* boardDef.WidthTopEntrance(),
			0,
			2
				* (boardDef.XSize()
					- boardDef.WidthTopEntrance()) 
					+ 1, 
			2, false);
		SrcDstCopy(
			x * FRAMEWIDTH, 
			18 + 2,
			0,
			2 * (boardDef.YSize() + 1),
			2
				* (boardDef.XSize()
					- boardDef.WidthBottomExit())
					+ 1,
			2, false);
		// The left edge is taken from the lower part of the source drawing when YSize is below
		// BOARDSIZE_IMG, shifted by the entrance width.
		SrcDstCopy(
			x * FRAMEWIDTH, 
			2
				* (   BOARDSIZE_IMG 
					- boardDef.YSize()
					+ boardDef.WidthLeftEntrance())
					+ 3,
			0, 
			2 * boardDef.WidthLeftEntrance() + 3,
			2,
			2
				* (boardDef.YSize()
					- boardDef.WidthLeftEntrance())
				- 1, false);
		SrcDstCopy(
			18 + 2 + x * FRAMEWIDTH, 
			2, 
			2 * (boardDef.XSize() + 1),
			2, 2,
			2
				* (boardDef.YSize()
					- boardDef.WidthRightExit())
				- 1, false);

		// Insert the edge corners to the destination image
		x = 2;  // Frame index in x-direction
		// The corner is copied twice. The 2 by 2 block goes first, then a 1 by 1 copy with the
		// last argument false repaints its top-left unit; swapping the two calls would hide the
		// second copy.
		SrcDstCopy(0 + x * FRAMEWIDTH, 0, 
			0, 0, 2, 2, true);
		SrcDstCopy(0 + x * FRAMEWIDTH, 0, 
			0, 0, 1, 1, false);
		// Same two-step copy for the bottom-right corner, one unit further in for the 1 by 1
		// piece.
		SrcDstCopy(2 + 18 + x * FRAMEWIDTH,
			20, 
			2 * boardDef.XSize() + 2, 
			2 * boardDef.YSize() + 2, 2, 2, true);
		SrcDstCopy(3 + 18 + x * FRAMEWIDTH, 
			21, 
			2 * boardDef.XSize() + 3, 
			2 * boardDef.YSize() + 3, 
			1, 1, false);

		// Insert the edge side pieces to the destination image
		SrcDstCopy(2
			* (   1 + boardDef.WidthTopEntrance()
				+ BOARDSIZE_IMG - boardDef.XSize())
			+ x * FRAMEWIDTH,
			0, 
			2 
				* (1 + boardDef.WidthTopEntrance()), 
			0, 1, 2, true);
		SrcDstCopy(2
			* (   boardDef.XSize()
				- boardDef.WidthBottomExit())
			+ 1 + x * FRAMEWIDTH,
			20,
			2
				* (boardDef.XSize()
					- boardDef.WidthBottomExit()) + 1, 
			2 *
				(boardDef.YSize() + 1), 1, 2, true);			
		SrcDstCopy(
			0 + x * FRAMEWIDTH, 
			2 * (1 + boardDef.WidthLeftEntrance()
				+ BOARDSIZE_IMG - boardDef.YSize()),
			0, 
			2 * 
				(1 + boardDef.WidthLeftEntrance()),
			2, 1, true);
		SrcDstCopy(
			20 + x * FRAMEWIDTH, 
			2 * 
				(  boardDef.YSize()
				 - boardDef.WidthRightExit()) + 1,
			2 *
				(boardDef.XSize() + 1),
			2 *
				(   boardDef.YSize()
					- boardDef.WidthRightExit())
				+ 1, 2, 1, true);

		// Put the obstacles to the destination image
		PutObstacles();

		// dstData is read at this point, and the bar image methods replace dstData and dstWidth,
		// so no other generation may run between the copies and this call.
		return imageUser.createImage(
			new MemoryImageSource(	
			dstWidth, dstHeight,
			dstData, 0, dstWidth));			
	}

	public Image GetBottomExitImage() {
		return MakeHorizontalBarImage(
			boardDef.WidthBottomExit(),
			(boardDef.XSize() 
				- boardDef.WidthBottomExit())+1, 
			BOARDSIZE_IMG + 1);
	}

	public Image GetLeftEntranceImage() {
		return MakeVerticalBarImage(
			boardDef.WidthLeftEntrance(), 0, 1);
	}

	public Image GetRightExitImage() {
		return MakeVerticalBarImage(
			boardDef.WidthRightExit(),
			BOARDSIZE_IMG + 1,
			boardDef.YSize() 
				- boardDef.WidthRightExit()
				+ 1);
	}

	public Image GetTopEntranceImage() {
		return MakeHorizontalBarImage(
			boardDef.WidthTopEntrance(), 1, 0);
	}

	/**
	 * x and y are in board cells and the result is barWidth cells wide. A width of 1 has no middle
	 * section; only the two end pieces are copied.
	 */
	private Image MakeHorizontalBarImage(int barWidth, int x, int y) {
		// Builds a separate image of a horizontal entrance or exit bar
		dstWidth = 18 * barWidth;
		dstHeight = 18;
		dstData = new int[dstWidth * dstHeight];

		// Left end piece
		SrcDstCopy(2 * FRAMEWIDTH
			+ 2 * x, 
			2 * y, 0, 0, 1, 2, true);
		// Section in the middle
		if (barWidth > 1)
			SrcDstCopy(1 + FRAMEWIDTH 
				+ 2 * x,
				2 * y, 1, 0, 2 * barWidth - 2,
				2, false);
		// Right end piece
		SrcDstCopy(2 * FRAMEWIDTH + 2 * (x + barWidth)
			- 1, 2 * y, 2 * barWidth - 1, 0, 1,
			2, true);
		return imageUser.createImage(
			new MemoryImageSource(
			dstWidth, dstHeight,
			dstData, 0, dstWidth));			
	}

	/**
	 * Vertical counterpart of MakeHorizontalBarImage; barHeight 1 copies only the top and bottom
	 * pieces.
	 */
	private Image MakeVerticalBarImage(int barHeight, int x, int y) {
		// Builds a separate image of a vertical entrance or exit bar
		dstWidth = 18;
		dstHeight = 18 * barHeight;
		dstData = new int[dstWidth * dstHeight];

		// Top end piece
		SrcDstCopy(2 * FRAMEWIDTH + 2 * x, 
			2 * y, 0, 0, 2, 1, true);
		// Section in the middle
		if (barHeight > 1)
			SrcDstCopy(FRAMEWIDTH + 2 * x, 1 + 2 * y, 0, 1,
				2, 2 * barHeight - 2, false);
		// Bottom end piece
		SrcDstCopy(2 * FRAMEWIDTH + 2 * x, 
			2 * (y + barHeight) - 1, 0, 2 * barHeight - 1, 2, 1, true);
		return imageUser.createImage(
			new MemoryImageSource(dstWidth, dstHeight,
			dstData, 0, dstWidth));			
	}

	private void PutHorizontalBar(int unitWidth, int targetX, int targetY) {
		/* Places a horizontal obstacle bar on the board by copying the
		   pixel data from the obstacle area of the source image to the
		   playing field image. Single unit obstacles cycle through 7
		   variants in the order of occurrence.                          */

		int	srcX, srcY;	// Only used locally

		// First, calculate offsets in obstacle bitmap
		if (unitWidth == 1) {
			// Single squares take the diagonal of the obstacle area. Offset 0 gives srcX = srcY =
			// 6, and offset 6 gives 18.
			srcX = 2 
				* (unitObstacleOffset + 3);
			srcY = srcX;
			unitObstacleOffset = (unitObstacleOffset + 1) % 7;
		} else {
			srcX = 2;
			// A bar of width n is taken from row 2n+2, so every width has its own row in the
			// source drawing.
			srcY = 2 * unitWidth + 2;
		}

		// Then paint the thing
		srcX += 2 * FRAMEWIDTH;
		// Converts board cell to destination units, skipping the one-cell frame: cell 0 becomes 2.
		targetX = 2 + targetX * 2;
		targetY = 2 + targetY * 2;

		SrcDstCopy(srcX, srcY, 
			targetX, targetY, 1, 2, true);      // Left edge
		if (unitWidth > 1)
			SrcDstCopy(
				srcX + 1, srcY, 
				targetX + 1, targetY,
				2 * unitWidth - 2, 2, false);      // Body
		SrcDstCopy(srcX + 2
			* unitWidth - 1, srcY, targetX 
				+ 2
				   * unitWidth - 1, targetY, 1, 2, true);  // Right Edge
	}

	private void PutObstacles() {
		/* Places the obstacles, except for the outer hull, on the board
		   by copying sections from the pixel array of the source image
		   to the pixel array of the destination image.                 */

		unitObstacleOffset = 0;

		int [][] obstacles = new int[boardDef.XSize()]
			             [boardDef.YSize()];

		// First classify every obstacle square by the obstacles
		// directly above it and to its left
		for (int y = 0; y < boardDef.YSize(); y++)
			for (int x = 0; x < boardDef.XSize(); x++) {
				obstacles[x][y] = EMPTY;
				// A SOLID profile cell is an obstacle square here, and SOLID or BORDER above
				// or to the left counts as a neighbour. A square with neighbours on both sides
				// stays EMPTY and is never drawn as the start of a bar.
				if (boardDef.Profile(x, y) == BoardDefinition.SOLID) {
					boolean obstacleAbove = 
						(boardDef.Profile(x, y -1) == BoardDefinition.SOLID || boardDef.Profile(x,
							y - 1) == BoardDefinition.BORDER);
					boolean obstacleLeft = 
						(boardDef.Profile(x - 1, y) == BoardDefinition.SOLID || boardDef.Profile(x -1, y) == BoardDefinition.BORDER);
					if (!obstacleAbove && !obstacleLeft)
						obstacles[x][y] = SOLID;
					else
						if (obstacleAbove && !obstacleLeft)
							obstacles[x][y] = SOLID_VERTICAL;
						else
							if (!obstacleAbove && obstacleLeft)
								obstacles[x][y] = 
									SOLID_HORIZONTAL; 
				} 
			}

		// Then the horizontal bars, scanning each row from right to left.
		// A SOLID square that ends a horizontal run joins that run.
		for (int y = 0; y < boardDef.YSize(); y++) {

			int startX = 0;
			// Scanning right to left means a run is flushed when a non-horizontal square is met,
			// and x+1 is then its left end. A run reaching column 0 is flushed after the loop.
			for (int x = (boardDef.XSize() - 1); x >= 0; x--) {
				if (startX > 0) {
					// Only inside a run is a SOLID square turned into part of the bar. A SOLID on
					// its own to the right of nothing stays SOLID for the vertical pass.
					if (obstacles[x][y] == SOLID)
						obstacles[x][y] = 
							SOLID_HORIZONTAL;
					if (obstacles[x][y] ==
					   SOLID_HORIZONTAL)
						startX++;
					else {
						PutHorizontalBar(
							startX, x+1, y);
						startX = 0;
					}
				} else
					if (obstacles[x][y] == 
					   SOLID_HORIZONTAL)
						// Beginning of obs.
						startX++;
			}
			if (startX > 0)
				PutHorizontalBar(startX, 0, y);
		}

		// Then the vertical bars, scanning each column from bottom to top.
		// Remaining SOLID squares become vertical bars.
		for (int x = 0; x < boardDef.XSize(); x++) {

			int startY = 0;
			for (int y = (boardDef.YSize() - 1); y >= 0; y--) {
				// Any SOLID left over after the horizontal pass is drawn as a vertical bar,
				// possibly of height 1, which PutVerticalBar draws as a single-square variant.
				if (obstacles[x][y] == SOLID)
					obstacles[x][y] = 
						SOLID_VERTICAL;
				if (startY > 0) {
					if (obstacles[x][y] == 
					   SOLID_VERTICAL)
						startY++;
					else {
						PutVerticalBar(startY, x, 
							       y+1);
						startY = 0;
				   }
				} else
					if (obstacles[x][y] ==
					   SOLID_VERTICAL)  // Beginning of obs.
						startY++;
			}
			if (startY > 0)
				PutVerticalBar(startY, x, 0);
		}
	}

	private void PutVerticalBar(int unitHeight, int targetX, int targetY) {
		/* Places a vertical obstacle bar on the board by copying the
		   pixel data from the obstacle area of the source image to the
		   playing field image. Single unit obstacles cycle through 7
		   variants in the order of occurrence.                          */
		int srcX, srcY;

		// First, calculate offsets in obstacle bitmap
		if (unitHeight == 1) {
			srcX = 2 
				* (unitObstacleOffset + 3);
			srcY = srcX;
			unitObstacleOffset = (unitObstacleOffset + 1) % 7;
		}else {
			// A bar of height n is taken from column 2n+2 of the obstacle area, mirroring the
			// horizontal case.
			srcX = 2 * unitHeight + 2;
			srcY = 2;
		}

		// Then paint something
		srcX += 2 * FRAMEWIDTH;
		targetX = 2 + 2 * targetX;
		targetY = 2 + 2 * targetY;

		SrcDstCopy(srcX, srcY, targetX, targetY,
			2, 1, true);                      // Top edge
		if (unitHeight > 1)
			SrcDstCopy(srcX, srcY + 1,
				targetX, targetY + 1, 2, 2
				* unitHeight - 2, false);         // Body
		SrcDstCopy(srcX, srcY + 2 
			* unitHeight - 1, targetX, 
				targetY + 2
				   * unitHeight - 1, 2, 1, true);  // Bottom Edge
	}

}
