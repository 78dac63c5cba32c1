package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Make graphics corresponding to a board, without adornments.
 */
class BoardImageGeneratorBasic extends BoardImageGenerator {

    /**
     * Applied once in the constructor, so the foreground colour cannot change after construction.
     */
    ColorizeImageFilter colorFilter; // Filter that colorizes boardImage
    int[] bkData; // One row of 18 background pixels
    int[] goalBkData; // Like bkData, but with the goal background
    int[] zeroData; // Row of 18 transparent pixels

    /**
     * The board image is colorized with the foreground colour; background and goal background
     * are used to fill the cells.
     */
    BoardImageGeneratorBasic(Image boardImage, Color foreground, Color background,
                             Color goalBackground, Component _imageUser)
    {
        super(boardImage, _imageUser);
        colorFilter = new ColorizeImageFilter(foreground);
        ImageProducer imageSrc = new FilteredImageSource(boardImage.getSource(), colorFilter);
        PixelGrabber pixelGrabber = new PixelGrabber(imageSrc, 0, 0, srcWidth, srcHeight,
                                                     srcData, 0, srcWidth);
        try {
            // Afterwards srcData holds the colorized pixels in ARGB form, with a scan width of
            // srcWidth.
            pixelGrabber.grabPixels();
        }
        catch (InterruptedException e) {
            // An interruption ends in AssertFailedException, so the object is never left usable
            // with partial pixels.
            srcData = null;
            Assert.Check(false);
        }
        bkData = new int[18];
        goalBkData = new int[18];
        zeroData = new int[18];
        for (int i = 0; i < 18; i++) {
            bkData[i] = background.getRGB();
            goalBkData[i] = goalBackground.getRGB();
            // Zero means ARGB fully transparent.
            zeroData[i] = 0;
        }
    }

    public Image GetBoardImage()
    {
        // How the image's colour comes about:
        // 1. In the constructor: use ColorizeImageFilter to colorize the source tiles.
        // 2. Here: fill every 18*18 cell with the background colour, leaving the outer corners
        //    transparent.
        // 3. Draw the tiles themselves, over them (but do not draw transparent pixels).
        dstWidth = 18 * (boardDef.XSize() + 2);
        dstHeight = 18 * (boardDef.YSize() + 2);
        dstData = new int[dstWidth * dstHeight];
        
        // 2.: 
        int dstI = 0;
        for (int y = -1; y <= boardDef.YSize(); y++) {
            for (int x = -1; x <= boardDef.XSize(); x++) {
                // This local bkData shadows the field, which is why the field is read through
                // this.
                int[] bkData = (boardDef.Profile(x, y) == BoardDefinition.GOAL ?
                                goalBkData : this.bkData);
                for (int j = 0, dstP = dstI; j < 18; j++, dstP += dstWidth)
                    System.arraycopy(bkData, 0, dstData, dstP, 18);
                // In the four frame corner cells, only the 9x9 quarter that lies furthest out is
                // cleared, so the outer corner is rounded instead of square.
                if ((x == -1 || x == boardDef.XSize()) && (y == -1 || y == boardDef.YSize()))
                    for (int j = 0, dstP = dstI + (x == boardDef.XSize() ? 9 : 0)
                                                + (y == boardDef.YSize() ? 9 * dstWidth : 0);
                         j < 9; j++, dstP += dstWidth)
                        System.arraycopy(zeroData, 0, dstData, dstP, 9);

                // 3.: Draw tiles.
                if (boardDef.Profile(x, y) == BoardDefinition.SOLID
                     || boardDef.Profile(x, y) == BoardDefinition.BORDER) {
                    for (int tileY = 0;  tileY < 2; tileY++)
                        for (int tileX = 0;  tileX < 2; tileX++) {
                            int tileType = GetType(boardDef, x, y, tileX, tileY);
                            // For tile type t the source block starts 18*t pixels across, and the
                            // quarter picks a 9-pixel half within it.
                            int srcP = tileX * 9 + tileY * 9 * srcWidth + 18 * tileType;
                            int dstP = dstI + tileX * 9 + tileY * 9 * dstWidth;
                            // After nine pixels of a row, stepping width-9 moves to the start of
                            // the next row of the quarter.
                            for (int lineY = 0; lineY < 9; lineY++, srcP += srcWidth - 9,
                                                                    dstP += dstWidth - 9) {
                                for (int lineX = 0; lineX < 9; lineX++, srcP++, dstP++)
                                    if ((srcData[srcP] & 0xFF000000) == 0xFF000000)
                                        dstData[dstP] = srcData[srcP];
                            }
                        } // for tiles in tile (x,y)
                }
                dstI += 18;
            } // for x
            // Together with the 18 already added per cell, this moves from the end of one cell row
            // to the first pixel of the next 18-pixel cell row.
            dstI += 17 * dstWidth;
        } // for y
        
        // The result is the whole board plus its frame; dstData stays referenced by the producer,
        // so later calls replace the field instead of writing into it.
        return imageUser.createImage(new MemoryImageSource(dstWidth, dstHeight, dstData, 0,
                                                           dstWidth));
    }

    public Image GetBottomExitImage()
    {
        return MakeBarImage(boardDef.WidthBottomExit(), 1);
    }

    public Image GetLeftEntranceImage()
    {
        return MakeBarImage(1, boardDef.WidthLeftEntrance());
    }

    public Image GetRightExitImage()
    {
        return MakeBarImage(1, boardDef.WidthRightExit());
    }

    public Image GetTopEntranceImage()
    {
        return MakeBarImage(boardDef.WidthTopEntrance(), 1);
    }

    /**
     * Copy separate image tiles to dstData
     * @param x Width in tiles (i.e. each tile is 18 pixels wide)
     * @param y Height in tiles
     */
    Image MakeBarImage(int x, int y)
    {
        dstWidth = 18 * x;
        dstHeight = 18 * y;
        dstData = new int[dstWidth * dstHeight];
        // Counts 9-pixel quarters: a bar x cells wide has 2*x quarter columns, with corners at the
        // outermost ones.
        for (int tileY = 0; tileY < y * 2; tileY++)
            for (int tileX = 0; tileX < x * 2; tileX++) {
                int tileType;
                if (tileY == 0 || tileY == y * 2 - 1)
                    tileType = (tileX == 0 || tileX == x * 2 - 1 ?
                                EXT_CORNER : HOR_EDGE);
                else
                    tileType = (tileX == 0 || tileX == x * 2 - 1 ?
                                VERT_EDGE : SOLID);
                // tileX%2 and tileY%2 pick the source quarter so that each corner and edge faces
                // outwards.
                int srcP = tileX % 2 * 9 + tileY % 2 * 9 * srcWidth + 18 * tileType;
                int dstP = tileX * 9 + tileY * 9 * dstWidth;
                // No transparency mask is used here, so transparent source pixels are copied as
                // they are.
                for (int lineY = 0; lineY < 9; lineY++, srcP += srcWidth,
                                                        dstP += dstWidth)
                    System.arraycopy(srcData, srcP, dstData, dstP, 9);
            }
        return imageUser.createImage(new MemoryImageSource(dstWidth, dstHeight, dstData, 0,
                                                           dstWidth));
    }

    /** Like super's method, but also SOLID and BORDER connect */
    boolean ProfilesConnect(int prof1, int prof2) {
        // SOLID cells and the BORDER frame are merged into one shape, so no edge is drawn where a
        // wall touches the frame.
        return prof1 == prof2
               || prof1 == BoardDefinition.SOLID && prof2 == BoardDefinition.BORDER
               || prof1 == BoardDefinition.BORDER && prof2 == BoardDefinition.SOLID;
    }
}
