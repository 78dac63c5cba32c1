package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Image;

/**
 * Abstraction of an image generator for board elements: board (needs to know board configuration),
 * and top entrance, left entrance, bottom exit, right exit.
 *
 * Each board cell is 18x18 pixels, built from four 9x9 pixel quarters.
 */
abstract class BoardImageGenerator {

    /** Tile types as returned by GetType() */
    static final int SOLID = 0;
    /**
     * These values are also the horizontal index of each tile's 18-pixel block in srcData.
     */
    static final int HOR_EDGE = 1;
    static final int VERT_EDGE = 2;
    static final int EXT_CORNER = 3;
    static final int INT_CORNER = 4;

    /** Component that will call createImage(ImageProducer producer) */
    Component imageUser;

    /** Input data. Each tile type occupies an 18x18 pixel block, placed from left to right
     *  with type SOLID first, then type HOR_EDGE, etc. */
    int[] srcData;
    
    /** Width and height of srcData array */
    int srcWidth, srcHeight;
    
    /** Board definition, or null if none has been set */
    BoardDefinition boardDef;
    
    /** Output data. Width and height depends on boardDef */
    int[] dstData; // Outputs data
    int dstWidth, dstHeight;
    
    /**
     * Only the size is read here; subclasses must fill srcData. Using getWidth(null) expects the
     * image to be fully loaded, otherwise it returns -1.
     */
    BoardImageGenerator(Image boardImage, Component _imageUser)
    {
        imageUser = _imageUser;
        srcWidth = boardImage.getWidth(null);
        srcHeight = boardImage.getHeight(null);
        srcData = new int[srcWidth * srcHeight];
        boardDef = null;
    }

    public abstract Image GetBoardImage();
    public abstract Image GetBottomExitImage();
    public abstract Image GetLeftEntranceImage();
    public abstract Image GetRightExitImage();
    public abstract Image GetTopEntranceImage();
    
    /** Find the type (SOLID, HOR_EDGE, etc.) of the 9x9 pixel quarter (coordOffsetX,
     *  coordOffsetY) of the cell (coordX, coordY), from whether the neighbouring cells in the
     *  direction of that quarter connect to it.
     */
    int GetType(BoardDefinition def, int coordX, int coordY, int coordOffsetX, int coordOffsetY)
    {
        boolean adjacentHor, adjacentVert, adjacentDiag;
        // An offset of 0 looks at the neighbour at -1 and an offset of 1 at +1; for example
        // quarter (1,0) of cell (3,5) looks at x=4 and y=4.
        int x = coordX + 2 * coordOffsetX - 1;
        int y = coordY + 2 * coordOffsetY - 1;
        int centerProf = def.Profile(coordX, coordY);
        adjacentDiag = ProfilesConnect(centerProf, def.Profile(x, y));
        // adjacentHor uses the vertical neighbour: when it does not connect, the quarter lies on a
        // horizontal edge.
        adjacentHor = ProfilesConnect(centerProf, def.Profile(coordX, y));
        adjacentVert = ProfilesConnect(centerProf, def.Profile(x, coordY));
        // Edges take priority over the diagonal, which only decides SOLID versus INT_CORNER when
        // both straight neighbours connect.
        if (!adjacentHor && !adjacentVert) return EXT_CORNER;
        if (!adjacentHor) return HOR_EDGE;
        if (!adjacentVert) return VERT_EDGE;
        if (adjacentDiag) return SOLID;
        return INT_CORNER;
    }
    
    /** Do two profile values belong to the same connected area? */
    boolean ProfilesConnect(int prof1, int prof2) { return prof1 == prof2; }

    /** Set the board definition used to generate the images. */
    void SetBoard(BoardDefinition def) { boardDef = def; }

    /** Copy source image to dest image. If maskTransparent is true, only fully opaque source
     *  pixels are copied. All coordinates and sizes are multiplied by 9 before use.
     */
    void SrcDstCopy(int srcX, int srcY, int dstX, int dstY, int width, int height,
                    boolean maskTransparent)
    {
        // Both indices count in 9-pixel units; for example srcX=2 starts 18 pixels in.
        int srcI = srcX * 9 + srcY * 9 * srcWidth;
        int dstI = dstX * 9 + dstY * 9 * dstWidth;
        int widthPix = width * 9;
        int heightPix = height * 9;
        for (int y = 0; y < heightPix; y++) {
            if (maskTransparent) {
                int dstP = dstI;
                int srcP = srcI;
                for (int x = 0; x < widthPix; x++) {
                    // Only fully opaque pixels are copied (alpha byte 0xFF), so partly transparent
                    // source pixels leave the destination unchanged.
                    if ((srcData[srcP] & 0xFF000000) == 0xFF000000)
                        dstData[dstP] = srcData[srcP];
                    dstP++;
                    srcP++;
                }
            } else {
                System.arraycopy(srcData, srcI, dstData, dstI, widthPix);
            }
            // Steps one pixel row down in each buffer while keeping the starting column.
            dstI += dstWidth;
            srcI += srcWidth;
        }
    }

}
