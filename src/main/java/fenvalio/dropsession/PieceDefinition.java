/*
 * Holds one piece shape as a size-by-size grid and precomputes its 8 orientations in pieceDef,
 * stored at offsets orientation*sizeSquared. Orientation 0 is the given grid and 4 is its mirror;
 * 1-3 and 5-7 are quarter, half and three-quarter turns of those two. Bounding boxes are kept only
 * per parity, index 0 for even orientations and 1 for odd ones, and rotDelta shifts each turn so
 * its solid cells stay inside that box. The constructor requires the shape to touch the top and
 * bottom rows and to have no wider left margin than right margin; otherwise it throws
 * AssertFailedException.
 */
package fenvalio.dropsession;

import java.awt.Color;
import java.io.Serializable;

//square field, 0 where empty, positive where solid
class PieceDefinition implements Serializable

{
	int[] pieceDef;// the 8 orientations stacked in one dim

	/**
	 * Shift applied to each turn, indexed by orientation%4, so the turned shape keeps the bounding
	 * box of its parity.
	 */
	int[] rotDeltaX;
	int[] rotDeltaY;

	/**
	 * Bounding box of the solid cells: index 0 serves even orientations and index 1 the
	 * quarter-turned odd ones.
	 */
	int[] minX;
	int[] minY;
	int[] maxX;
	int[] maxY;

	int size; //Length of side

	int sizeSquared;
	int id;

	// true: mirrored orientations flip along x, false: along y
	boolean mirrorX;
	Color color;


	PieceDefinition(int size, int index, int[] pieceDef, Color color)
	{
		this.size = size;
		sizeSquared = this.size * this.size;
		this.id = index;
		this.color = color;

		this.pieceDef = new int[8 * sizeSquared];
		minX = new int[2];
		minY = new int[2];
		maxX = new int[2];
		maxY = new int[2];
		rotDeltaX = new int[4];
		rotDeltaY = new int[4];

		// Bounds start inverted so the first solid cell sets each of them.
		minX[0] = this.size - 1;
		minY[0] = this.size - 1;
		maxX[0] = 0;
		maxY[0] = 0;

		for (int x = 0; x < this.size; x++)
			for (int y = 0; y < this.size; y++)
			{
				this.pieceDef[x + y * this.size] = pieceDef[x + y * this.size];
				if (this.pieceDef[x + y * this.size] > 0)
				{
					if (x < minX[0])
						minX[0] = x;
					if (y < minY[0])
						minY[0] = y;
					if (x > maxX[0])
						maxX[0] = x;
					if (y > maxY[0])
						maxY[0] = y;
				}
			}

		// Example with size 3: solid columns 0..1 give minX 0 <= 3-1-1 = 1 and pass; columns 1..2
		// give 1 > 0 and throw.
		if (this.minY[0] != 0 || this.maxY[0] != this.size-1 || this.minX[0] > this.size-this.maxX[0]-1)
			throw new AssertFailedException();

		// A quarter turn swaps the axes: the reflected y range becomes the x range, and the x
		// range becomes the y range.
		minX[1] = this.size - maxY[0] - 1;
		maxX[1] = this.size - minY[0] - 1;
		minY[1] = minX[0];
		maxY[1] = maxX[0];

		if (maxY[0] - minY[0] == this.size - 1)
			mirrorX = false;
		else if (maxX[0] - minX[0] == this.size - 1)
			mirrorX = true;
		else throw new AssertFailedException();

		//mirrored copy of orientation 0 into orientation 4
		for (int x = 0; x < this.size; x++)
			for (int y = 0; y < this.size; y++)
			{
				int mirrorX; // x and y values refer to the mirrored orientation
				int mirrorY;
				if (this.mirrorX)
				{
					mirrorX = this.size - 1 - x;
					mirrorY = y;
				}
				else
				{
					mirrorX = x;
					mirrorY = this.size - 1 - y;
				}
				this.pieceDef[x + y * this.size + 4* sizeSquared] = this.pieceDef[mirrorX + mirrorY * this.size];
			}

		rotDeltaX[0] = 0;
		rotDeltaY[0] = 0;
		rotDeltaX[1] = 0;
		rotDeltaY[1] = 0;
		// Example: size 3 with x range 0..1 gives rotDeltaX[2] = 1+1-3+0 = -1, so the half turn
		// maps column 0 to 1 and column 1 to 0 instead of pushing cells into column 2.
		rotDeltaX[2] = this.maxX[0] + 1 - this.size + minX[0];
		rotDeltaY[2] = this.maxY[0] + 1 - this.size + minY[0];
		rotDeltaX[3] = -rotDeltaY[2];
		rotDeltaY[3] = rotDeltaX[2];

		//rotated orientations 1..3 and their mirrored counterparts 5..7
		for (int orientation = 1; orientation < 4; orientation++)//no rotation for orientation 0
			for (int x = 0; x < this.size; x++)
				for (int y = 0; y < this.size; y++)
				{
					int rotX; // x and y values refer to the rotated orientation
					int rotY;
					switch (orientation)
					{
					case 1:
						rotX = y - rotDeltaY[1];
						rotY = this.size - 1 - x + rotDeltaX[1];
						break;
					case 2:
						rotX = this.size - 1 - x + rotDeltaX[2];
						rotY = this.size - 1 - y + rotDeltaY[2];
						break;
					default:
						rotX = this.size - 1 - y + rotDeltaY[3];
						rotY = x - rotDeltaX[3];
						break;
					}

					//possibly outside field
					if (rotX < 0 || rotX >= this.size ||
					    rotY < 0 || rotY >= this.size)
					{
						// A cell whose source lies outside the grid is empty. The same pass also
						// fills the mirrored turn by reading from orientation 4.
						this.pieceDef[x + y * this.size + orientation * sizeSquared] = 0;
						this.pieceDef[x + y * this.size + (orientation + 4) * sizeSquared] = 0;
					}
					else
					{
						this.pieceDef[x + y * this.size + orientation * sizeSquared] = this.pieceDef[rotX + rotY * this.size];
						this.pieceDef[x + y * this.size + (orientation + 4) * sizeSquared] = this.pieceDef[rotX + rotY * this.size + 4 * sizeSquared];
					}
				}
	}


	final Color Color()
	{
		return color;
	}


	final int Id()
	{
		return id;
	}


	final boolean IsSolid(int x, int y, int orientation)
	{
		if (x < 0 || x >= size || y < 0 || y >= size)
			return false;
		// Cells outside the grid count as empty, which lets GetType probe neighbours past the
		// edge.
		return (pieceDef[x + y * size + orientation *  sizeSquared] > 0);
	}


	final int MaxX(int orientation)
	{
		// orientation%2 picks the box: mirroring keeps it and a quarter turn swaps it.
		return maxX[orientation % 2];
	}


	final int MaxY(int orientation)
	{
		return maxY[orientation % 2];
	}


	final int MinX(int orientation)
	{
		return minX[orientation % 2];
	}


	final int MinY(int orientation)
	{
		return minY[orientation % 2];
	}


	final boolean MirrorX()
	{
		return mirrorX;
	}


	final int RotDeltaX(int orientation)
	{
		return rotDeltaX[orientation % 4];
	}


	final int RotDeltaY(int orientation)
	{
		return rotDeltaY[orientation % 4];
	}


	final int Size()
	{
		return size;
	}

}
