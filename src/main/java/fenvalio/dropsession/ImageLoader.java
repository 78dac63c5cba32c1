package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;

/**
 * Serves as the observer for prepareImage so that icon images are prepared one after another.
 */
class ImageLoader implements ImageObserver {
	/** Variable declarations **/
	// Object references
        private Dropsession parent;

	// Source images
	private Image      arrowsImg;              // Source image that is cut into icons
	/**
	 * Holds one image, or one per entry of DefaultPuzzles.FilenameBBlock, depending on
	 * GetBasicImages.
	 */
	private Image[]    basicBlockImg;          // Basic block images
	private Image[]    pieceManipIconImg;      // Icons for the piece manipulation controls
	private Image[]    boardIconImg;           // Icons for the playing field
	private Image      nicePieceImg;           // Source image for nice pieces, null until images are loaded
	private Image      niceBoardImg;           // Source image for the nice board, null until images are loaded

	// Variables used during intialisation
	private Image[]    prepareImg;             // Images being prepared
	private int        prepareIdx;             // Index to prepared image
	private volatile boolean prepareDone;      // True when image preparation is ready

	/** Methods **/
	// Utility for basic operation
	Image BasicBlockImg(int index) {
		return basicBlockImg[index];
	}
	Image[] BoardIconImg() {
		return boardIconImg;
	}

        /** 
         * Creates an image loader object for loading of images.
         *
         * @param p applet that created the image loader.
         */
        ImageLoader (Dropsession p) {
            parent = p;
        }

	void Destroy() {
		// Get rid of all, if exists and set null
		if (arrowsImg != null) {
			arrowsImg.flush();
			arrowsImg = null;
		}
		if (basicBlockImg != null) {
			for (int i = 0; i < basicBlockImg.length; i++)
				basicBlockImg[i].flush();
			basicBlockImg = null;
		}
		if (pieceManipIconImg != null) {
			for (int i = 0; i < pieceManipIconImg.length; i++)
				pieceManipIconImg[i].flush();
			pieceManipIconImg = null;
		}
		if (boardIconImg != null) {
			for (int i = 0; i < boardIconImg.length; i++)
				boardIconImg[i].flush();
			boardIconImg = null;
		}
		if (nicePieceImg != null) {
			nicePieceImg.flush();
			nicePieceImg = null;
		}
		if (niceBoardImg != null) {
			niceBoardImg.flush();
			niceBoardImg = null;
		}
	}

	/**
	 * Loads the basic images and makes the icons from them.
	 *
	 * @param loadAllBlocks <I>true</I> to load all basic block
	 *        images, <I>false</I> to load only the first one.
	 * @return                     <I>true</I> if successful.
	 */
	boolean GetBasicImages(boolean loadAllBlocks) {
		if (!LoadBasicImages(loadAllBlocks)
		 || !ProcessBasicImages()) {
			Error.Msg(
			  "Failed to load basic images.");
			return false;
		}
		return true;
	}
	void GetNiceImages(
	  String pieceImgFilename, 
	  String boardImgFilename) {
		if (pieceImgFilename != null
		 && boardImgFilename != null) {
			Thread loadNiceImagesThread =
				new LoadNiceImagesThread(this, 
			 	  pieceImgFilename, boardImgFilename);
			// The thread is given low priority
			// to minimise its impact on the game.
			loadNiceImagesThread.setPriority(
				Thread.MIN_PRIORITY);
			loadNiceImagesThread.start();
		}
	}

	// Loads the source image for the icons and the basic blocks
	private boolean LoadBasicImages(
	  boolean loadAllBlocks) {
		String[] filenameBasicBlock =
			DefaultPuzzles.FilenameBBlock();

		// First, use a Mediatracker to wait for
		// the basic images to be loaded

		MediaTracker mediatr = new MediaTracker(parent);

		// Load image that will be cut to pieces
		arrowsImg =
			parent.getImage(parent.getCodeBase(),
				"arrows.gif");
		mediatr.addImage(arrowsImg, 1);

		// Then load the basic block
		int basicBlockToLoad = 1;
		if (loadAllBlocks)
			basicBlockToLoad = filenameBasicBlock.length;
		basicBlockImg = new Image[basicBlockToLoad];
		for (int i = 0; i < basicBlockToLoad; i++) {
			basicBlockImg[i] =
				parent.getImage(parent.getCodeBase(), filenameBasicBlock[i]);
			// MediaTracker IDs start at 2 for the blocks because ID 1 is used for arrowsImg.
			mediatr.addImage(basicBlockImg[i], i + 2);
		}

		// Call to wait
		try {
			mediatr.waitForAll();
		} catch (InterruptedException e) {
			return false;
		}
		if (mediatr.isErrorAny())
			return false;

		return true;
	}
	Image NiceBoardImg() {
		return niceBoardImg;
	}

	Image NicePieceImg() {
		return nicePieceImg;
	}
	Image[] PieceManipIconImg() {
		return pieceManipIconImg;
	}

	/**
	 * Lets Java make the images ready for use and
	 * waits until all of them have been prepared.
	 *
	 * @return                     <I>true</I> if successful,
	 *                             <I>false</I> if interrupted.
	 */
	boolean PrepareImages(Image[] img) {
		prepareImg = img; // Used by imageUpdate
		// Preparation starts at the last image, and imageUpdate walks down to index 0. An empty
		// array would fail here.
		prepareIdx = prepareImg.length - 1; // Prepared in reverse order
		prepareDone = false;

		parent.prepareImage(prepareImg[prepareIdx], this);

		// loop and check for update
		try {
			while (true) {
				// Polls every 100 ms, since prepareDone is set on the image-producer thread by
				// imageUpdate.
				Thread.sleep(100);
				if (prepareDone)
					return true;
			}
		} catch (InterruptedException e) {
		}
		return false;
	}

	/** 
	 * Cuts the source image into pieces and colours them
	 * to make the icons.
	 *
	 * @return                  <I>true</I> if successful.
	 */
	private boolean ProcessBasicImages() {
		// Crops used for the piece manipulation icons
		int[] pmIcon = new int[10];
		// Indexes into crop: values 0 to 11 are the 18 pixel cells and 12 and 13 the 36 pixel
		// cells. Value 9 is not used here.
		pmIcon[0] = 6;
		pmIcon[1] = 1;
		pmIcon[2] = 7;
		pmIcon[3] = 0;
		pmIcon[4] = 2;
		pmIcon[5] = 8;
		pmIcon[6] = 3;
		pmIcon[7] = 4;
		pmIcon[8] = 5;
		pmIcon[9] = 10;

		// Crops used for the yellow board icons
		int[] currCrop = { 5, 9, 3, 11, 7, 1 };

		// Crops used for the red board icons
		int[] redCrop = { 13, 12 };

		// Slots 0 to 11 hold two rows of six 18 pixel cells, so cell (i, i2) lands at i + 6*i2.
		// Slots 12 and 13 hold 36 by 36 crops taken from x = 108 and x = 144.
		Image[] crop = new Image[14];

		// First, crop interesting blocks
		for (int i = 0; i < 6; i++)
			for (int i2 = 0; i2 < 2; i2++)
				crop[i+ i2 *6] =
					parent.createImage(
						new FilteredImageSource
						(arrowsImg.getSource(),
						new CropImageFilter(
						   i * 18,
						   i2 *18, 18, 18)));
		for (int ix = 0; ix < 2; ix++)
			crop[12 + ix] =
				parent.createImage(
					new FilteredImageSource(
						arrowsImg.getSource(),
						new CropImageFilter(
						(ix * 2 + 6) * 18,
						 0, 36, 36)));

		// Make color fiters to generate icons
		ColorizeImageFilter yellowColour =
			new ColorizeImageFilter(Color.yellow);
		ColorizeImageFilter greyColour =
			new ColorizeImageFilter(
				Color.darkGray);

		// Yellow icons first, then the grey ones
		pieceManipIconImg = new Image[pmIcon.length * 2];
		for (int pmi = 0; pmi < pmIcon.length; pmi++) {
			pieceManipIconImg[pmi] =
				parent.createImage(
					new FilteredImageSource
					(crop[pmIcon[pmi]].getSource(),
					yellowColour));

			pieceManipIconImg[pmi + pmIcon.length] =
				parent.createImage(
					new FilteredImageSource
					(crop[pmIcon[pmi]].getSource(),
					greyColour));
		}


		// The first two board icons are red
		ColorizeImageFilter redColour =
			new ColorizeImageFilter(Color.red);

		// Two red icons come first, and the six yellow ones follow from index 2.
		boardIconImg = new Image[currCrop.length + 2];
		boardIconImg[0] = 
			parent.createImage(
				new FilteredImageSource
				(crop[redCrop[0]].getSource(), 
				 redColour));
		boardIconImg[1] = 
			parent.createImage(
				new FilteredImageSource
				(crop[redCrop[1]].getSource(), 
				 redColour));

		for (int bpm = 0; bpm < currCrop.length; bpm++)
			boardIconImg[bpm + 2] =
				parent.createImage(
					new FilteredImageSource
					(crop[currCrop[bpm]].getSource(), 
					 yellowColour));

		// Tell Java to prepare the icon images
		if (!PrepareImages(pieceManipIconImg))
			return false;
		if (!PrepareImages(boardIconImg))
			return false;
		// Get rid of the images we used to crop
		for (int ir = 0; ir < crop.length; ir++)
			crop[ir].flush();
		crop = null;

		return true;
	}

	/**
	 * Releases resources that are not freed by
	 * garbage collector.
	 */
	public void finalize() {
		Destroy();
	}

	/**
	 * Called when image data becomes available. It catches
	 * the notification that the image passed to prepareImage
	 * is complete, and starts preparing the next one.
	 * @see java.awt.image.ImageObserver
	 */
	public boolean imageUpdate(
	  Image img, 
	  int infoFlags, 
	  int x, 
	  int y, 
	  int w, 
	  int h) {
		// Only the image being prepared is expected here
		Assert.Check
			(img == prepareImg[prepareIdx]);
		// Only a complete image moves the chain forward. Returning false stops further updates for
		// that image.
		if ((infoFlags 
		   & ImageObserver.ALLBITS) > 0) {
			if (prepareIdx == 0)
				prepareDone = true;
			else {
				--prepareIdx;
				parent.prepareImage(
					prepareImg[prepareIdx],
					this);
			}
			return false;
		}

		// Still loading
		return true;
	}

	/***-----------------------------------------------+
	  |  Secondary internal thread classes    				    |
	  +-----------------------------------------------***/	
	static class LoadNiceImagesThread extends Thread {
		/**
		 * The fields of the owner are written from this thread and read by the applet after
		 * UseNiceImages is called.
		 */
		private final ImageLoader owner;
		String pieceImgFilename;
		String boardImgFilename;

		LoadNiceImagesThread(
		  ImageLoader loader, 
		  String pieceImgFilename, 
		  String boardImgFilename) {
			owner = loader;
			this.pieceImgFilename =
				pieceImgFilename;
			this.boardImgFilename =
				boardImgFilename;
		}

		// Loads the nice images and tells the applet
		// when they are ready
		public void run() {
			boolean failed = false;
			MediaTracker mediatr =
				new MediaTracker(owner.parent);
			owner.nicePieceImg = 
				owner.parent.getImage(
					owner.parent.getCodeBase(),
					pieceImgFilename);
			mediatr.addImage(
				owner.nicePieceImg, 1);
			owner.niceBoardImg = 
				owner.parent.getImage(
					owner.parent.getCodeBase(),
					boardImgFilename);
			mediatr.addImage(
				owner.niceBoardImg, 2);

			// Call to wait
			try {
				mediatr.waitForAll();
			} catch (InterruptedException e) {
				failed = true;
			}
			if (failed 
			 || mediatr.isErrorAny()) {
				Error.Msg(
				  "Failed to load nice"
				+ " images.");
				// On failure both images are cleared, so callers see the nice images as either
				// both present or both null.
				owner.nicePieceImg = null;
				owner.niceBoardImg = null;
			} else
				owner.parent.
					UseNiceImages();
		}
	}

}
