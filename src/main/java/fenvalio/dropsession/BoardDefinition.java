package fenvalio.dropsession;

import java.io.Serializable;

/**
 * Board profile definitions.
 *
 * Profiles are needed to generate boards and board graphics.
 */
class BoardDefinition implements Serializable {
    
    /**
     * Cell codes stored in fullProfile; EMPTY is also what Profile() returns outside the stored
     * range.
     */
    static final byte EMPTY = 0;
    static final byte GOAL = 1;
    static final byte SOLID = 2;
    static final byte BORDER = 3;
    static final byte ENTRANCE = 4;
    static final byte EXIT = 5;
    
    /**
     * Row-major grid of (xSize+2)*(ySize+2) cells that includes a one-cell frame; cell (x,y) is at
     * index (x+1)+(y+1)*(xSize+2).
     */
    byte[] fullProfile;
    
    int xSize, ySize;
    
    // Width of the entrance or exit on each respective side
    int widthTopEntrance, widthLeftEntrance;
    int widthBottomExit, widthRightExit;

    // Should pieces be built to entrances?
    boolean buildToEntrance;
    
    int maxPieces;
    
    /** Board definition from profile array */
    public BoardDefinition(int _xSize, int _ySize, int _widthTopEntrance, int _widthLeftEntrance,
                           int _widthBottomExit, int _widthRightExit,
                           boolean _buildToEntrance, byte[] profile)
    {
        xSize = _xSize;
        ySize = _ySize;
        buildToEntrance = _buildToEntrance;
        widthTopEntrance = _widthTopEntrance;
        widthLeftEntrance = _widthLeftEntrance;
        widthBottomExit = _widthBottomExit;
        widthRightExit = _widthRightExit;
        // For a 4x3 board this is 6*5 = 30 entries.
        fullProfile = new byte[(xSize + 2) * (ySize + 2)];
        int i = 0;
        // Row -1 is tested before column -1, so the top-left corner is always BORDER, and the
        // top-right corner comes from the top-row rule. The bottom row is tested before column
        // xSize, so both bottom corners come from the bottom-row rule, and the bottom-right one is
        // BORDER because x < xSize fails.
        for (int y = -1; y <= ySize; y++)
            for (int x = -1; x <= xSize; x++)
                if (y == -1)
                    fullProfile[i++] = x >= 0 && x < widthTopEntrance ? ENTRANCE : BORDER;
                else if (x == -1)
                    fullProfile[i++] = y >= 0 && y < widthLeftEntrance ? ENTRANCE : BORDER;
                else if (y == ySize)
                    fullProfile[i++] = x >= xSize - widthBottomExit && x < xSize ?
                                        EXIT : BORDER;
                else if (x == xSize)
                    fullProfile[i++] = y >= ySize - widthRightExit && y < ySize ?
                                        EXIT : BORDER;
                else
                    fullProfile[i++] = profile[x + y * xSize];
    }

    /** Should pieces be built to the entrance? */
    public final boolean BuildToEntrance() { return buildToEntrance; }
    
    /** Profile of the game field. Coordinates range from -1..xSize or -1..ySize; outside that
     *  range EMPTY is returned.
     *  The surrounding row and column are ENTRANCE on the top and left, EXIT on the bottom and
     *  right, as far as the entrance and exit widths go, and BORDER elsewhere.
     */
    public final int Profile(int xCoord, int yCoord)
    {
        // Out-of-range coordinates give EMPTY instead of an index error, so neighbour lookups at
        // the outermost cells need no bounds checks.
        if (xCoord < -1 || xCoord > xSize || yCoord < -1 || yCoord > ySize) return EMPTY;
        return fullProfile[xCoord + 1 + (yCoord + 1) * (xSize + 2)];
    }
    
    /** Width of exit on lower border */
    public final int WidthBottomExit() { return widthBottomExit; }

    /** Width of entrance on left border */
    public final int WidthLeftEntrance() { return widthLeftEntrance; }

    /** Width of exit on right border */
    public final int WidthRightExit() { return widthRightExit; }

    /** Width of entrance on top border */
    public final int WidthTopEntrance() { return widthTopEntrance; }

    /** Horizontal game field size */
    public final int XSize() { return xSize; }

    /** Vertical game field size */
    public final int YSize() { return ySize; }
}
