/*
 * Manages the game's image resources and draws sprites, bitmap-font text, wrapped paragraphs and
 * simple rectangle particles, all through static state. initResources must run once first: it
 * builds per-glyph metrics for each font, reads each image's pixel dimensions as a load cost, and
 * reads the offset table of the "/pal" palette file. Before a scene switch, callers invoke
 * setRequestedIds, then setPaletteBytes for sheets that need recoloured copies, then
 * flushImageCache. flushImageCache drops images no longer requested, loads the new set largest
 * first, and can build palette variants by patching a sheet's palette bytes in memory. drawSprite
 * and drawText then read imageCache through spriteDrawTable rows, while addParticle and
 * drawParticles share a fixed pool of 255 particle slots.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	/**
	 * Bitset over resource ids (4 words of 32 bits, so 128 ids): bit id%32 of word id/32 is set
	 * when imageCache holds that resource; flushImageCache overwrites it with requestMask at the
	 * end.
	 */
	public static int[] loadedMask;
	/**
	 * Same layout as loadedMask, filled by setRequestedIds for the next flushImageCache and
	 * cleared by it.
	 */
	public static int[] requestMask;
	/**
	 * Number of distinct ids other than -1 given to setRequestedIds; flushImageCache sizes its id
	 * and cost arrays with it.
	 */
	public static int uniqueCount;
	/**
	 * Holds one whole sheet file for loadSheet; kept between calls within one flush, so patching
	 * another palette into the same sheet skips re-reading the file.
	 */
	public static byte[] scratchBuffer = null;
	/**
	 * Six-byte ring of the most recent bytes seen by findChunk; after a match loadSheet reads the
	 * two bytes before the tag from it.
	 */
	public static byte[] searchWindow;
	/**
	 * Where the palette data starts inside scratchBuffer and its length, valid only for the sheet
	 * named by currentSheet.
	 */
	public static int pltePosition, paletteLength;
	/**
	 * Images being built by buildSpriteImages; it is a static field because loadSheet stores its
	 * result directly into a slot of it.
	 */
	public static Object[] tempImages;
	/**
	 * Id of the sheet whose bytes are in scratchBuffer; 65535 matches no resource, which forces
	 * the next loadSheet to read its file.
	 */
	public static int currentSheet;
	public static final byte[] paletteTag;
	public static final byte[] headerTag;
	/**
	 * Per resource, the width of the last image created for it.
	 */
	public static short[][] spriteWidths;
	/**
	 * Per resource: [0] is the palette list of the images now cached, [1] the list requested
	 * through setPaletteBytes; -1 in a list stands for the image as stored, without palette
	 * replacement, and a null list means a single plain image.
	 */
	public static byte[][][] paletteIndexSets;
	public static short textCharCount;
	public static final String[] resourcePaths;
	/**
	 * Exact byte count loadSheet reads for each resource, in resourcePaths order; only resources
	 * with a nonzero size can be rebuilt with another palette.
	 */
	public static final int[] resourceSizes;
	/**
	 * Each row describes one sprite: {resource} draws the whole image; {resource, srcX, srcY, w,
	 * h} draws that source rectangle with its top-left at the target point; seven entries add a
	 * pivot inside the rectangle that lands on the target point. Null rows have no sprite.
	 */
	public static final short[][] spriteDrawTable;
	/**
	 * Rows of spriteDrawTable that hold the sheet for font 0 and font 1.
	 */
	public static final byte[] fontSheetIds;
	/**
	 * Per font, per row of glyphs on the sheet: [0] is the row height; [1] is subtracted from the
	 * font's largest [1] to give the row's y shift in glyphMetrics.
	 */
	public static final byte[][][] glyphRanges;
	/**
	 * Per font, the extra x, y shift applied to an accent glyph, indexed by the glyphGroup that
	 * charToGlyphCode sets.
	 */
	public static final short[][][] glyphOffsets;
	public static final byte defaultBaseline;
	/**
	 * Per font, per sheet row, the x edges between glyphs: a row with n+1 edges holds n glyphs,
	 * and glyph k spans edges k to k+1.
	 */
	public static final short[][][] glyphColumnEdges;
	public static final byte fontCount;
	/**
	 * Filled by initResources as [font][glyph code][5]: source x, width, source y of the row, row
	 * height, and the y shift that lines the row up with the others.
	 */
	public static short[][][] glyphMetrics;
	/**
	 * Set as a side effect of charToGlyphCode for accented letters; drawText reads it when placing
	 * the accent.
	 */
	public static int glyphGroup;
	/**
	 * Per font, the largest row height and the largest glyphRanges [1] over all rows, computed in
	 * the static initializer.
	 */
	public static byte[] glyphHeight;
	public static byte[] glyphBaseline;
	/**
	 * Per resource, the cached images, one per entry of its current palette list (or one plain
	 * image), or null when not loaded.
	 */
	public static Object[][] imageCache;
	public static int[] resourceCost;
	public static int[] cachedSizes;
	public static byte resourceCount;
	public static byte paletteCount;
	public static int[] paletteOffsets, paletteSizes;
	/**
	 * loadTotal and loadIndex are set during flushImageCache for a repaint to show progress;
	 * showProgress enables that and is cleared when loading ends.
	 */
	public static int loadTotal;
	public static int loadIndex;
	public static boolean showProgress;
	public static Graphics graphics;
	/**
	 * Write position in searchWindow; after findChunk returns it points at the oldest of the six
	 * stored bytes.
	 */
	public static int ringPosition;
	/**
	 * The array last wrapped by drawWrappedText, compared by reference to decide whether to wrap
	 * again.
	 */
	public static int[] lastTextArray;
	/**
	 * Lines produced by wrapText; at most 26 lines fit.
	 */
	public static String[] wrappedLines;
	public static byte lineCount;
	/**
	 * Permutation of slot numbers 0..254: the first activeCount entries are live particles and the
	 * rest are free slots.
	 */
	public static final char[] activeSlots;
	public static int activeCount;
	/**
	 * Particle state arrays are indexed by slot number, not by position in activeSlots.
	 */
	public static int[] particleAge, particleLifetime, particleX, particleY;
	public static byte[] particleVelX, particleVelY, particleAccelX,
			particleAccelY, particleWidth, particleHeight;
	public static int[] particleColor;

	static {
		loadedMask = new int[4];
		requestMask = new int[4];

		searchWindow = new byte[6];
		paletteTag = new byte[] {80, 76, 84, 69};
		headerTag = new byte[] {73, 72, 68, 82};

		resourcePaths = new String[] {
			"/GN_scr1.png", "/GN_npbeat.png", "/GN_sil0.png", "/GN_flags.png",
			"/GN_scr0.png", "/GUI.png", "/GN_grass.png", "/GN_select0.png",
			"/GN_select1.png", "/PlayerOne.png", "/Typhon.png",
			"/GN_fence.png", "/GN_horse.png", "/GN_jockey.png", "/GN_shadow.png",
			"/GN_obst0.png", "/GN_market.png", "/GN_sky0.png", "/GN_sky1.png", "/GN_sky2.png",
			"/GN_sky3.png", "/GN_muddy.png", "/GN_sand.png", "/GN_bigfnt.png",
			"/GN_obst1.png", "/GN_bgUK.png", "/GN_bgAUS.png",
			"/GN_bgFR.png", "/GN_bgGER.png", "/GN_bgSP.png", "/GN_bgUSA.png",
			"/GN_goal.png", "/GN_cartel.png", "/GN_markerobst.png", "/GN_life.png",
			"/GN_npwin.png", "/GN_nplose.png", "/GN_tr1.png", "/GN_tr2.png",
			"/GN_tr3.png", "/GN_tr4.png", "/GN_tr5.png", "/GN_tr6.png",
			"/GN_tr7.png", "/GN_obj0.png", "/GN_obj1.png", "/GN_obj2.png", "/GN_obj3.png",
			"/GN_obj4.png", "/GN_obj5.png", "/GN_bgUK2.png", "/GN_bgAUS2.png",
			"/GN_bgFR2.png", "/GN_bgGER2.png", "/GN_bgSP2.png", "/GN_bgUSA2.png",
			"/GN_mapAUS.png", "/GN_mapUSA.png", "/GN_mapEUR.png", "/GN_scr3.png",
			"/GN_man.png", "/GN_smallfnt.png", "/GN_scr2.png", "/GN_sil1.png",
			"/GN_bonus.png", "/Trama.png", "/GN_logo.png"};
		resourceSizes = new int[] {
			0, 0, 0, 0, 0, 0, 0, 4049, 546, 0, 0, 0, 7010, 2058, 0, 0, 0, 0, 0, 0, 0, 0, 5903,
			2301, 3058, 0, 0, 0, 0, 4502, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4623,
			0, 0, 0, 0, 32736, 0, 1418, 0, 0, 0, 0, 0, 0, 0, 0};
		spriteDrawTable = new short[][] {
			{0}, {50, 0, 0, 240, 64, 0, 63},
			{51, 0, 0, 240, 69, 0, 68},
			{52, 0, 0, 240, 50, 0, 49},
			{53, 0, 0, 240, 38, 0, 37},
			{54, 0, 0, 240, 52, 0, 51},
			{55, 0, 0, 240, 84, 0, 83},
			{7, 0, 0, 226, 159, 113, 171},
			{8, 0, 0, 77, 43, 48, 189},
			{65, 0, 0, 66, 66}, null,
			{66, 0, 0, 226, 132, -68, -77}, {62}, {9},
			{10}, {4}, {5, 0, 0, 15, 14, 0, 0},
			{5, 15, 0, 19, 17, 0, 0}, {5, 0, 14, 15, 12, 0, 0},
			{5, 15, 17, 12, 8, 0, 0},
			{31, 0, 0, 82, 90, 41, 93}, null,
			{35, 0, 0, 292, 266, 2, -21}, {36},
			{1, 0, 0, 292, 266, 2, -21},
			{2, 94, 0, 8, 12},
			{2, 94, 12, 8, 12},	{59}, {23}, {61},
			{12, 0, 0, 65, 51, 31, 50},
			{12, 65, 0, 82, 42, 43, 40},
			{12, 147, 0, 69, 50, 33, 49},
			{12, 0, 51, 70, 48, 35, 49},
			{12, 71, 42, 75, 46, 38, 47},
			{12, 147, 50, 64, 58, 32, 62},
			{12, 0, 100, 69, 44, 36, 60},
			{12, 70, 90, 72, 32, 39, 53},
			{12, 142, 108, 68, 48, 38, 52},
			{12, 0, 144, 65, 58, 36, 56},
			{12, 70, 122, 72, 45, 37, 44},
			{12, 65, 167, 71, 29, 32, 27},
			{12, 142, 156, 72, 43, 35, 41},
			{12, 65, 196, 71, 23, 31, 21},
			{13, 0, 0, 27, 26,	3, 52},
			{13, 27, 0, 27, 26,	2, 48},
			{13, 54, 0, 26, 22,	2, 48},
			{13, 80, 0, 26, 22,	3, 48},
			{13, 106, 0, 27, 23, 3, 48},
			{13, 133, 0, 28, 26, 6, 67},
			{13, 161, 0, 27, 26, 6, 65},
			{13, 188, 0, 28, 28, 5, 61},
			{13, 217, 0, 23, 29, 6, 60},
			{13, 0, 26, 24, 29,	6, 59},
			{13, 24, 26, 22, 27, 3, 52},
			{13, 46, 26, 23, 22, 3, 34},
			{13, 69, 22, 25, 26, 3, 47},
			{13, 94, 26, 38, 25, -10, 39},
			{13, 132, 26, 44, 9, -12, 8},
			{13, 132, 35, 45, 14, -22, 8},
			{14, 0, 0, 71, 9, 32, 5},
			{14, 71, 0, 88, 9, 46, 5},
			{14, 159, 0, 75, 7,	34,	5},
			{14, 0,	9, 77,  8, 37,	6},
			{14, 77, 9, 85, 8, 44, 6},
			{14, 162, 7, 72, 10, 35,  8},
			{14, 0,	17, 78,  8, 39, 7},
			{14, 78, 17, 81, 8,	44, 7},
			{14, 159, 17, 79, 9, 45, 7},
			{14, 0, 25,  75, 10, 43, 7},
			{14, 75, 25, 82, 9, 43, 5},
			{14, 157, 26, 74, 6, 35, 6},
			{14, 0, 35, 79,  9, 37, 6},
			null, null, null, null,
			null, null, null, null,
			null, null, null, {34},
			{25, 0, 0, 240, 62, 0, 61},
			{26, 0, 0, 240, 69, 0, 68},
			{27, 0, 0, 240, 60, 0, 59},
			{28, 0, 0, 240, 38, 0, 37},
			{29, 0, 0, 240, 52, 0, 51},
			{30, 0, 0, 240, 51, 0, 50},
			{17}, {18}, {19}, {20},
			{6, 0, 0, 120, 161, 60, 160}, null,
			{11, 0, 0, 120, 20, 0, -66},
			{16, 0, 0, 282, 44},
			{21, 0, 0, 120, 181, 60, 180},
			{22, 0, 0, 120, 181, 60, 180},
			{15, 2, 0, 13, 24, 6, 153},
			{15, 2, 24, 13, 28, 6, 153},
			{15, 1,	50, 14,	28,	6, 153},
			{15, 1, 76, 15, 34, 7, 153},
			{15, 0, 104, 17, 40, 8, 153},
			{15, 19, 0, 15, 24, 7, 152},
			{15, 19, 24, 15, 28, 7, 152},
			{15, 19, 50, 16, 28, 7, 152},
			{15, 18, 76, 17, 34, 8, 152},
			{15, 17, 104, 18, 39, 9, 152},
			{15, 36, 0, 16, 24, 6, 150},
			{15, 37, 24, 15, 28, 6, 150},
			{15, 36, 50, 16, 28, 7, 150},
			{15, 36, 76, 17, 34, 7, 150},
			{15, 35, 104, 18, 39, 8, 150},
			{15, 58, 0, 31, 9, 9, 128},
			{15, 57, 6, 30, 34, 10, 128},
			{15, 56, 40, 30, 39, 11, 128},
			{15, 55, 76, 32, 46, 12, 128},
			{15, 53, 115, 31, 10, 14, 122},
			{15, 89, 0, 31, 9, 7, 128},
			{15, 88, 6, 30, 34, 8, 128},
			{15, 87, 40, 30, 39, 9, 128},
			{15, 86, 76, 34, 46, 10, 128},
			{15, 85, 115, 31, 10, 11, 122},
			{24, 6,	0, 12, 22, 0, 146},
			{24, 5, 22, 14, 26, 1, 146},
			{24, 5, 48, 16, 26, 1, 146},
			{24, 4, 74, 18, 30, 2, 146},
			{24, 0, 104, 25, 43, 6, 146},
			{24, 32, 0, 15, 22, 2, 144},
			{24, 34, 22, 11, 26, 0, 144},
			{24, 34, 48, 12, 26, 0, 144},
			{24, 33, 74, 14, 30, 1, 144},
			{24, 27, 104, 27, 43, 7, 144},
			{24, 58, 0, 31, 22, 12, 142},
			{24, 70, 22, 7, 26, 0, 145},
			{24, 70, 48, 8, 26, 0, 146},
			{24, 69, 74, 9, 30,	1, 146},
			{24, 52, 104, 44, 43, 18, 146},
			{24, 105, 0, 22, 7, 8, 125},
			{24, 103, 5, 25, 32, 10, 125},
			{24, 101, 39, 28, 32, 12, 125},
			{24, 98, 71, 29, 32, 14, 125},
			{24, 95, 99, 32, 17, 17, 125},
			{24, 128, 0, 22, 7,	8, 125},
			{24, 128, 7, 25, 32, 8, 125},
			{24, 128, 39, 26, 32, 8, 125},
			{24, 128, 71, 29, 32, 8, 125},
			{24, 128, 99, 32, 17, 8, 125},
			{33, 0, 0, 38, 50, 0, 0},
			{33, 38, 0, 38, 50, 0, 0},
			{33, 76, 0,	38, 50, 0, 0},
			{33, 131, 29, 11, 7, 5, -26},
			{33, 114, 0, 17, 29, 9, -4},
			{33, 131, 0, 17, 23, 9, -10},
			{33, 114, 29, 17, 17, 9, -16},
			{16, 0, 44, 187, 19},
			{37, 0, 0, 149, 67},
			{38, 0, 0, 143, 74},
			{39, 0, 0, 134, 81},
			{40, 0, 0, 146, 71},
			{41, 0, 0, 159, 72},
			{42, 0, 0, 141, 78},
			{43, 0, 0, 144, 84},
			{44, 0, 0, 89, 44, 0, 27},
			{45, 0, 0, 136, 28, 0, 11},
			{46, 0, 0, 31, 55, 0, 38},
			{47, 0, 0, 27, 88, 0, 71},
			{48, 0, 0, 48, 54, 0, 37},
			{49, 0, 0, 42, 53, 0, 36},
			{33, 148, 0, 10, 28},
			{33, 158, 0, 10, 28},
			{2, 0, 0, 49, 31, 29, 32},
			{2, 51,	0, 41, 31, 23, 32},
			{2, 0, 33, 41, 29, 23, 31},
			{2, 43, 33, 46, 30, 25, 30},
			{56, 0,	0, 352, 186},
			{57, 0,	0, 352, 190},
			{58, 0,	0, 352, 186},
			{3, 0, 0, 51, 58, 15, 58},
			{3, 51, 0, 52, 58, 15, 58},
			{3, 103, 0, 51, 58,	15, 58},
			{3, 154, 0, 50, 58,	15, 58},
			{3, 204, 0, 51, 58,	15, 58},
			{3, 255, 0, 50, 58,	15, 58},
			{60, 0, 0, 152, 183, 0, 0},
			{60, 153, 0, 44, 12, -67, -46},
			{60, 0,	0, 1, 1, 0,	0},
			{60, 152, 12, 58, 62, -60, -36}, null,
			{60, 153, 75, 52, 58, -62, -40},
			{63, 0, 0, 99, 61, 54, 68},
			{63, 99, 0,	83, 60,	41,	68},
			{63, 0, 62, 84, 59,	42,	69},
			{63, 84, 61, 90, 62, 48, 70},
			{64, 0,	0, 42, 138,0, 102},
			{64, 42, 0, 55, 54, 0, 40},
			{64, 42, 54, 27, 31, 0, 12},
			{64, 69, 54, 39, 30, 0, 11},
			{64, 42, 85, 42, 51, 0,	19}
		};
		fontSheetIds = new byte[] {28, 29};
		glyphRanges = new byte[][][] {
			{{13, 12}, {16, 12}, {17, 12}, {17, 12},
			{16, 11}, {21, 16},	{21, 17}},
			{{9, 8}, {10, 8}, {9, 8}, {9, 7}, {12, 11},
			{14, 9}, {12, 11}}
		};
		glyphOffsets = new short[][][] {
			{{1, -3}, {0, -3}, {-2, -3}, {1, -3}, {0, -3},
			{1, 0}, {0, 0}, {-1, 0}, {0, 0}, {0, 0}},
			{{-1, -2}, {-1, -2}, {-2, -2}, {0, -2},
			{-1, -2}, {0, -1}, {-1, -1}, {-3, -1}, {1, -1}, {-1, -1}}
		};
		defaultBaseline = glyphRanges[0][0][1];
		glyphColumnEdges = new short[][][] {
			{{0, 11, 20, 29, 38, 46, 54, 64, 73, 77, 87, 98, 105},
			{0,	12, 23,	33,	43,	52, 62,	71,	80, 89,	99,	113},
			{0, 11,	21,	30,	39,	48,	56,	65,	73,	80,	89,	98,
			102,108}, {0, 10, 15, 27, 36, 44, 53, 62, 69, 78,
			85,	93,	102, 116}, {0, 9, 18, 26, 35, 42, 51, 60, 69, 78,
			87,	96, 105, 114}, {0, 10, 19, 28, 37, 47, 51, 57, 63, 69,
			74, 79, 87,	92, 97, 106, 114}, {0, 4, 13, 20, 25, 34, 42, 50,
			58,	66, 74,	82,	90,	98,	109, 120, 124}},
			{{0, 8, 16,	25,	33,	40,	47,	55,	63,	66,
			72, 80, 87},
			{0,	9, 18, 27, 34, 42, 49, 57, 64,
			72,	80,	92},
			{0,	7,	14,	21,	28,	35,	42,	49,	56,	63,	
			70,	77,	80,	86,	92},
			{0,	6,	14,	21,	30,	36,	45,	51,	58,	65,	
			72, 78, 87, 93},
			{0, 6, 12, 20, 24, 31, 38, 46, 53, 60, 67, 74,	80, 89},
			{0, 7, 16, 24, 32, 35, 39, 43, 47,
			49,	52,	59,	61,	64,	69,	75,	78,	84},
			{0, 8,	11,	18,	25,	32,	39,	46,	53,	60,
			67, 73,	77, 77, 81}
			}
		};
		fontCount = (byte)glyphRanges.length;
		// E.g. font 0 rows have heights 13,16,17,17,16,21,21 and [1] values 12,12,12,12,11,16,17,
		// giving glyphHeight 21 and glyphBaseline 17.
		glyphHeight = new byte[fontCount];
		glyphBaseline = new byte[fontCount];
		for (byte font = 0; font < fontCount; font++) {
			glyphHeight[font] = 0;
			glyphBaseline[font] = 0;
			for(byte row = 0; row < glyphRanges[font].length; row++) {
				if (glyphRanges[font][row][0] > glyphHeight[font])
					glyphHeight[font] = glyphRanges[font][row][0];
				if (glyphRanges[font][row][1] > glyphBaseline[font]) {
					glyphBaseline[font] = glyphRanges[font][row][1];
				}
			}
		}
		graphics = null;
		wrappedLines = new String[26];
		activeSlots = new char[255];
		// Every slot starts free, in order.
		for(char c = 0; c < 255; c++) activeSlots[c] = c;
		activeCount = 0;
		particleAge = new int[255];
		particleLifetime = new int[255];
		particleX = new int[255];
		particleY = new int[255];
		particleVelX = new byte[255];
		particleVelY = new byte[255];
		particleAccelX = new byte[255];
		particleAccelY = new byte[255];
		particleWidth = new byte[255];
		particleHeight = new byte[255];
		particleColor = new int[255];
	}

	/**
	 * Must run once before any loading or text drawing, after GameCanvas.instance is set, because
	 * resources are opened through its class. It fills glyphMetrics, resourceCost and the palette
	 * offset tables, and allocates the per-resource cache arrays; every failure is swallowed.
	 */
	public static void initResources() {
		byte[] buffer = new byte[100];


		try {
			glyphMetrics = new short[glyphRanges.length][255][5];
			for(byte font = 0; font < fontCount; font++) {
			try {
					for(short character = 0; character < 255; character++) {
						short rowY = 0;
						byte columnOffset = 0;
					// Only the low byte is used, so an accented letter gets its base letter's
					// metrics; entries are stored by glyph code, so several characters can write
					// the same entry.
					int code = charToGlyphCode(character) & 255;
							byte row;
							// Walks the sheet rows, adding their glyph counts to columnOffset and
							// their heights to rowY until the row holding the code is found. E.g.
							// font 0, code 13: row 0 holds 12 glyphs, so columnOffset becomes 12
							// and rowY 13; row 1 holds 11, so glyph 1 of row 1 is used, giving x 12,
							// width 11, y 13, height 16 and shift 17-12 = 5.
							for(row = 0; row < glyphColumnEdges[font].length - 1; row++) {
								if (code < columnOffset + glyphColumnEdges[font][row].length - 1)
									break;
								columnOffset += glyphColumnEdges[font][row].length - 1;
								rowY += glyphRanges[font][row][0];
							}
							glyphMetrics[font][code][0] = glyphColumnEdges[font][row][(code & 255) - columnOffset];
							glyphMetrics[font][code][1] = (short)(glyphColumnEdges[font][row][(code & 255) - columnOffset + 1] - glyphColumnEdges[font][row][(code & 255) - columnOffset]);
							glyphMetrics[font][code][2] = rowY;
							glyphMetrics[font][code][3] = glyphRanges[font][row][0];
							// A row whose [1] is below the font maximum is drawn lower by the
							// difference, so glyphs from all rows share one line.
							glyphMetrics[font][code][4] = (short)(glyphBaseline[font] - glyphRanges[font][row][1]);
					}
			} catch(Exception e) {
			}
			}
		} catch(Exception e) {
		}


		try {
			// read image dimensions from the IHDR chunk
			resourceCount = (byte)resourcePaths.length;
			resourceCost = new int[resourceCount];
			cachedSizes = new int[resourceCount];
			for(byte id = 0; id < resourceCount; id++) {
			InputStream inputStream = null;
			int imageWidth = 0, imageHeight = 0;

				if (resourcePaths[id] != null) {
					if ((inputStream = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[id])) != null) {
				cachedSizes[id] = resourceSizes[id];
				inputStream.read(buffer, 0, buffer.length);
				// findChunk returns the index just past the header tag; the next 8 bytes are the
				// big-endian 32-bit width and height.
				int headerOffset = findChunk(buffer, headerTag, 0, 100);
				int width = ((char)buffer[headerOffset] & 255) << 24; width += ((char)buffer[headerOffset + 1] & 255) << 16;
				width += ((char)buffer[headerOffset + 2] & 255) << 8; width += ((char)buffer[headerOffset + 3] & 255);
				int height = ((char)buffer[headerOffset + 4] & 255) << 24; height += ((char)buffer[headerOffset + 5] & 255) << 16;
				height += ((char)buffer[headerOffset + 6] & 255) << 8; height += ((char)buffer[headerOffset + 7] & 255);
				imageWidth = width; imageHeight = height;
				inputStream.close();
					}
				// Pixel count used to order loads in flushImageCache; a resource whose stream
				// cannot be opened costs 0.
				resourceCost[id] = imageWidth * imageHeight;
				}
			}
		} catch(Exception e) {
		}


	// One cache row per resource; paletteIndexSets starts with no lists, meaning plain images.
	spriteWidths = new short[resourceCount][1];
	imageCache = new Object[resourceCount][];
	paletteIndexSets = new byte[resourceCount][2][];

		// read pal
		try {
			InputStream inputStream;
			// The "/pal" file starts with a count byte N, then N+1 big-endian 32-bit offsets;
			// palette i spans offsets i to i+1, e.g. offsets 100 and 152 give a size of 52 bytes.
			paletteCount = (byte)(inputStream = GameCanvas.instance.getClass().getResourceAsStream("/pal")).read();
			paletteOffsets = new int[paletteCount + 1];
			paletteSizes = new int[paletteCount];
			for(int i = 0; i < paletteCount + 1; i++) {
				paletteOffsets[i] = (inputStream.read() << 24) + (inputStream.read() << 16) + (inputStream.read() << 8) + inputStream.read();
				if (i > 0)
					paletteSizes[i - 1] = paletteOffsets[i] - paletteOffsets[i - 1];
			}
			inputStream.close();
		} catch(Exception e) {
		}
	}

	/**
	 * Stores the target that drawSprite draws into.
	 */
	public static void setGraphics(Graphics g) {
		graphics = g;
		DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Starts a new request by clearing requestMask and marking each id; call setPaletteBytes
	 * afterwards for palette variants, then flushImageCache.
	 */
	public static void setRequestedIds(short[] imageIds) {
	for (byte word = 0; word < requestMask.length; word = (byte)(word + 1))
		requestMask[word] = 0;
		countUniqueIds(imageIds);
	}

	/**
	 * Ids must be below 128 to fit the four mask words; -1 entries are ignored and repeated ids
	 * count once. E.g. {3, 3, -1, 40} sets bit 3 of word 0 and bit 8 of word 1 and leaves
	 * uniqueCount at 2.
	 */
	private static void countUniqueIds(short[] imageIds) {
	uniqueCount = imageIds.length;
	for (int i = 0; i < imageIds.length; i++) {
		if (imageIds[i] == -1) {
		uniqueCount--;
		continue;
		}
		if ((requestMask[imageIds[i] >> 5] & 1 << (imageIds[i] & 0x1F)) != 0)
		uniqueCount--;
		requestMask[imageIds[i] >> 5] |= 1 << (imageIds[i] & 0x1F);
	}
	}

	/**
	 * Requests the palette list for resource id; the next flush builds one image per entry, and
	 * drawSprite's frame picks among them.
	 */
	public static void setPaletteBytes(int id, byte[] paletteIds) {
		paletteIndexSets[id][1] = paletteIds;
	}

	/**
	 * Moves imageCache from the loaded set to the requested set in place. It frees what is no
	 * longer wanted and runs System.gc before loading what is missing. It then makes the request
	 * current by copying requestMask into loadedMask and promoting each requested palette list to
	 * the current one.
	 */
	public static void flushImageCache() {
		// free cache
		byte wordIdx = 0, flagIdx = 0;
		for (byte id = 0; id < resourceCount; id++) {
			// flagIdx and wordIdx walk the mask bits in step with id, moving to the next word every
			// 32 ids.
			int mask = 1 << flagIdx;
			if ((requestMask[wordIdx] & mask) == 0) {
				// whole resource
				if ((loadedMask[wordIdx] & mask) != 0) {
					if (paletteIndexSets[id][0] != null) {
						// multiple palettes
						for(int i = 0; i < imageCache[id].length; i++)
							imageCache[id][i] = null;
					}
					// release the entry
					imageCache[id] = null;
				}
			} else if ((loadedMask[wordIdx] & mask) != 0 && paletteIndexSets[id][0] != null) {
				// images using several palettes
				if (paletteIndexSets[id][1] == null) {
					// reducing number of used palettes
					boolean keptPlain = false;
					// Keeps only the first slot whose palette is -1, the plain image that the
					// single-image rebuild reuses; every other variant is dropped.
					for (int m = 0; m < paletteIndexSets[id][0].length; m++)
						if (paletteIndexSets[id][0][m] == -1 && !keptPlain) {
							keptPlain = true;
						} else {
							imageCache[id][m] = null;
						}
				} else {
					// replacing some palettes
					for (int i = 0; i < paletteIndexSets[id][0].length; i++) {
						int n;
						// A cached variant survives only if its palette also appears in the
						// requested list; buildSpriteImages then copies it into its new slot.
						for (n = 0; n < paletteIndexSets[id][1].length && paletteIndexSets[id][0][i] != paletteIndexSets[id][1][n]; n++);
						if (n >= paletteIndexSets[id][1].length)
							imageCache[id][i] = null;
					}
				}
			}
			if (++flagIdx >= 32) {
				flagIdx = 0;
				wordIdx = (byte)(wordIdx + 1);
			}
		}
		System.gc();

		// ids and costs are sized by uniqueCount, so requestMask must not change between
		// setRequestedIds and this point.
		int[] ids = new int[uniqueCount];
		int[] costs = new int[uniqueCount];
		int count = 0;
		wordIdx = 0;
		flagIdx = 0;
		scratchBuffer = null;
		// Invalidates loadSheet's sheet cache so the first palette build reads its file again.
		currentSheet = 65535;
	// the list of images that need to get loaded
	for (int i = 0; i < resourceCount; i = (byte)(i + 1)) {
		if ((requestMask[wordIdx] & 1 << flagIdx) != 0) {
		ids[count] = i;
		costs[count] = resourceCost[i];
		count++;
		}
		if (++flagIdx >= 32) {
		flagIdx = 0;
		wordIdx = (byte)(wordIdx + 1);
		}
	}
		// sort by pixel count, largest first (bubble)
		for (int i = 0; i < uniqueCount - 1; i++)
			for (int j = uniqueCount - 2; j >= i; j--) {
				// Bubble sort ordering ids by resourceCost, largest first, swapping ids along with
				// their costs.
				if (costs[j] < costs[j + 1]) {
					int swapCost = costs[j];
					costs[j] = costs[j + 1];
					costs[j + 1] = swapCost;
					int swapId = ids[j];
					ids[j] = ids[j + 1];
					ids[j + 1] = swapId;
				}
			}

		// actual loading
		loadIndex = 0;
		for (int i = 0; i < uniqueCount; i++) {
			int mask = 1 << ids[i] % 32;
			byte word = (byte)(ids[i] / 32);
			// Not loaded and no palette list gives a one-image entry; not loaded with a list
			// builds the variants; already loaded with either list present rebuilds from the
			// cached variants. Loaded plain images without lists are kept as they are.
			if ((requestMask[word] & mask) != 0) {
				if ((loadedMask[word] & mask) == 0) {
					if (paletteIndexSets[ids[i]][1] == null) {
						imageCache[ids[i]] = new Image[1];
						imageCache[ids[i]][0] = loadImage(ids[i]);
					} else {
						buildSpriteImages(ids[i]);
					}
				} else if (paletteIndexSets[ids[i]][0] != null || paletteIndexSets[ids[i]][1] != null) {
					buildSpriteImages(ids[i]);
				}
			}
			
			// serviceRepaints waits until the paint finishes, so progress shows between loads.
			if (showProgress) {
				loadIndex = i;
				loadTotal = uniqueCount;
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}
		}
		showProgress = false;
		// finishing
		for (int i = 0; i < loadedMask.length; i++) {
			loadedMask[i] = requestMask[i];
			requestMask[i] = 0;
		}

		for (int i = 0; i < resourceCount; i++) {
			// Requested lists become the current ones, so the next flush compares against them.
			paletteIndexSets[i][0] = paletteIndexSets[i][1];
			paletteIndexSets[i][1] = null;
		}
		scratchBuffer = null;
	}

	/**
	 * Creates the image from its path, retrying up to three times with garbage collection in
	 * between; records its width and returns it, or null when every attempt fails.
	 */
	private static Object loadImage(int id) {
	Image img = null;
	InputStream inputStream = null;
	try {
	inputStream = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[id]);
	boolean loaded = false;

	// up to three attempts, collecting garbage between them
	byte attempt = 0;
	while (!loaded && attempt < 3) {
		try {
		img = Image.createImage(resourcePaths[id]);
		} catch (Exception exception) {}
			if (img != null) {
				loaded = true;
				continue;
			}
			System.gc();
			Runtime.getRuntime().gc();
			attempt++;
	}
	spriteWidths[id][0] = (short)img.getWidth();
	inputStream.close();
	} catch (Exception e) {
	try {
	inputStream.close();
	} catch (Exception exception) {}
	}
	return img;
	}

	/**
	 * Builds the new imageCache row for id from the requested palette list, reusing cached images
	 * where the same palette already exists, so only missing variants are decoded. E.g. cached
	 * [-1, 2] and requested [5, 2, 5]: slot 0 is built by loadSheet with palette 5, slot 1 copies
	 * cached slot 1, and slot 2 copies slot 0.
	 */
	private static void buildSpriteImages(int id) {
		byte[] cachedPalettes = paletteIndexSets[id][0];
		byte[] requestedPalettes = paletteIndexSets[id][1];

		tempImages = new Image[(requestedPalettes != null) ? requestedPalettes.length : 1];
		if (cachedPalettes != null && requestedPalettes == null) {
			// building from multiple palettes to single
			int i;
			// Looks for the plain image among the cached variants; reaching the end of the array
			// means none is cached.
			for (i = 0; i < cachedPalettes.length && cachedPalettes[i] != -1; i++);
			if (i < cachedPalettes.length) {
				// copy
				tempImages[0] = imageCache[id][i];
			} else {
				// load
				tempImages[0] = loadImage(id);
			}
		} else {
			// building from any (single/several) to several
			for (int i = 0; i < requestedPalettes.length; i++) {
				boolean needToLoad = false;
				int j, k;
				// With no cached list, only the plain image at imageCache[id][0] can be reused.
				if (cachedPalettes == null) {
					// copy or load the base image
					if (requestedPalettes[i] == -1) {
						if (imageCache[id] == null)
							imageCache[id] = new Object[1];
						if (imageCache[id][0] == null)
						imageCache[id][0] = loadImage(id);
						tempImages[i] = imageCache[id][0];
					} else {
						needToLoad = true;
					}
				} else {
					// single or several palettes
					for (j = 0; j < cachedPalettes.length && requestedPalettes[i] != cachedPalettes[j]; j++);
					if (j < cachedPalettes.length) {
						// copy
						tempImages[i] = imageCache[id][j];
					} else {
						// copy an earlier slot or load
						for (k = 0; k < i && requestedPalettes[k] != requestedPalettes[i]; k++);
						if (k < i) {
							tempImages[i] = tempImages[k];
						} else {
							needToLoad = true;
						}
					}
				}
				if (needToLoad) {
					if (requestedPalettes[i] == -1) {
						// base image
						tempImages[i] = loadImage(id);
					} else {
						// loadSheet writes into tempImages[i] itself; if it fails, the slot stays
						// null.
						loadSheet(id, requestedPalettes[i], i);
					}
				}
			}
		}
		imageCache[id] = tempImages;
	}

	// returns the index just past the 4-byte tag, or -1 if it is not found
	private static int findChunk(byte[] data, byte[] tag, int start, int cap) {
		int tagEnd = -1;
		// Clearing the window stops bytes left over from an earlier search from completing a
		// match.
		for(int j = 0; j < 6; j++) searchWindow[j] = 0;
		ringPosition = 0;
		for (int j = start; tagEnd == -1 && j < start + cap; j++) {
			searchWindow[ringPosition] = data[j];
			ringPosition = (byte)((ringPosition + 1) % 6);
			// After data[j] is stored, ringPosition points at the oldest of the last six bytes, so
			// offsets +2..+5 hold the last four bytes in order. Only data[start .. start+cap-1] is
			// scanned, so cap must not run past the array end.
			int k = 0;
			while(k < 4 && searchWindow[(ringPosition + 2 + k) % 6] == tag[k]) k++;
			if (k == 4) tagEnd = j + 1;
		}
		return tagEnd;
	}

	// builds an image of the sheet with its PLTE chunk replaced by a palette from /pal
	private static void loadSheet(int sheetId, int paletteIndex, int slotIndex) {
	InputStream inputStream = null;
	// The sheet is read whole into scratchBuffer using the size from resourceSizes, so that entry
	// must match the file.
	if (scratchBuffer == null || scratchBuffer.length < resourceSizes[sheetId])
	scratchBuffer = new byte[resourceSizes[sheetId]];

	// For the same sheet as last time, scratchBuffer, pltePosition and paletteLength already hold
	// it; each variant overwrites only the palette bytes, so the rest of the buffer stays valid.
	if (sheetId != currentSheet) {
	try {
		int readPos = 0;
		inputStream = GameCanvas.instance.getClass().getResourceAsStream(resourcePaths[sheetId]);
		// read may return fewer bytes than asked, so reading repeats until the full size is in.
		while (readPos < resourceSizes[sheetId]) {
			readPos += inputStream.read(scratchBuffer, readPos, resourceSizes[sheetId] - readPos);
		}
		inputStream.close();

		pltePosition = findChunk(scratchBuffer, paletteTag, 0, resourceSizes[sheetId]);
		if (pltePosition == -1)
		return;
		// After findChunk, searchWindow[ringPosition] and the byte after it are the two bytes just
		// before the tag, the low half of the big-endian chunk length.
		paletteLength = ((char)searchWindow[ringPosition] & 255) << 8;
		paletteLength += (char)searchWindow[(ringPosition + 1) % 6] & 255;
	} catch (Exception e) {
		return;
	}
	}
	// A /pal entry holds palette data plus the 4 bytes that follow it in the chunk; only an entry
	// whose data size equals the sheet's palette length is patched in, otherwise the slot stays
	// null.
	if (paletteSizes[paletteIndex] - 4 != paletteLength) return;

		try {
			(inputStream = GameCanvas.instance.getClass().getResourceAsStream("/pal")).skip(paletteOffsets[paletteIndex]);
			// Overwrites the palette data and the 4 bytes after it in place, then decodes the
			// patched buffer as a new image.
			new DataInputStream(inputStream).readFully(scratchBuffer, pltePosition, paletteSizes[paletteIndex]);
		try {
		tempImages[slotIndex] = Image.createImage(scratchBuffer, 0, resourceSizes[sheetId]);
		spriteWidths[sheetId][0] = (short)((Image)tempImages[slotIndex]).getWidth();
		} catch(Exception e) {
		}
		inputStream.close();
	} catch (Exception e) {
	try {
	inputStream.close();
	} catch (Exception exception) {}
	}
		currentSheet = sheetId;
	}

	/**
	 * Draws row spriteId of spriteDrawTable using variant frame of its resource, and does nothing
	 * while that resource is not cached. E.g. row {12, 65, 0, 82, 42, 43, 40} at (100, 200) clips
	 * to 82x42 at (57, 160) and draws the sheet at (-8, 160), so source point (65, 0) lands on the
	 * clip corner.
	 */
	public static void drawSprite(int spriteId, int x, int y, int frame) {
	int clipX, clipY, offsetX, offsetY;
	short[] drawData = spriteDrawTable[spriteId];
	if (imageCache[drawData[0]] == null) return;

	try {
	switch (drawData.length) {
		case 1:
		// A one-entry row draws the whole image with its top-left at (x, y), without clipping.
		clipX = clipY = offsetX = offsetY = 0;
		offsetX = x;
		offsetY = y;
		break;
		default:
		return;
		case 5:
		clipX = x; clipY = y;
		offsetX = x - drawData[1];
		offsetY = y - drawData[2];
		break;
		case 7:
		clipX = x - drawData[5];
		clipY = y - drawData[6];
		offsetX = x - drawData[1] - drawData[5];
		offsetY = y - drawData[2] - drawData[6];
		break;
	}

	if (drawData.length != 1) {
	graphics.setClip(clipX, clipY, drawData[3], drawData[4]);
	graphics.clipRect(clipX, clipY, drawData[3], drawData[4]);
	}
	// Anchor 20 is Graphics.TOP | Graphics.LEFT.
	graphics.drawImage((Image)imageCache[drawData[0]][frame], offsetX, offsetY, 20);
	// The clip is reset to a 352x416 area after every draw.
	graphics.setClip(0, 0, 352, 416);
	graphics.clipRect(0, 0, 352, 416);

	} catch(ArrayIndexOutOfBoundsException e) {
	// A frame beyond the cached variants ends here with nothing drawn.
	return;
	} catch(Exception e) {
	}
	}

	/**
	 * Sums glyph widths with letterSpacing between glyphs but not after the last. E.g. font 0 "Ab"
	 * with spacing 1: 'A' is 11 wide and 'b' 9, giving 11 + 1 + 9 = 21. Only the base letter of an
	 * accented character counts.
	 */
	public static int measureText(int fontId, String text, int letterSpacing) {
		int width = 0;
		int length;
		if ((length = text.length()) == 0) return 0;
		for (int i = 0; i < length; i++) {
			width += letterSpacing + glyphMetrics[fontId][charToGlyphCode(text.charAt(i)) & 255][1];
		}
		return width - letterSpacing;
	}

	/**
	 * Draws each glyph by clipping to its cell at the pen and drawing the whole font sheet shifted
	 * so the glyph's source lands in that cell. An accented character takes two passes through the
	 * loop: the base letter first, then the accent at an offset. After the accent the pen jumps to
	 * the advance saved from the base letter.
	 */
	public static void drawText(Graphics g, int fontId, String text, int posX, int posY, int letterSpacing, int flags) {
		int i = 0, afterAccentX = 0, afterAccentY = 0;
		int shiftY, glyph = 0, textLength = text.length();
		boolean accentPending = false;
		int code = 0;
		int frame = flags >> 8;

		/*
			flags (from lowest bit)
			1 -> center horizontally; 2 -> align right
			8 -> shift up by the font's baseline (glyphBaseline)
			16 -> shift up by half the font's height

			flags >> 8 = image index within the font sheet
		*/

		Graphics previousGraphics = graphics;
		// The static graphics is pointed at the given target for this call and restored at the
		// end.
		graphics = g;
		if ((flags & 1) != 0) {
			posX -= measureText(fontId, text, letterSpacing) / 2;
		} else if ((flags & 2) != 0) {
			posX -= measureText(fontId, text, letterSpacing);
		}

		while(i < textLength) {
			if (!accentPending) {
				code = charToGlyphCode(text.charAt(i));
			}

			// combining glyph aligning
			if (accentPending) {
				posX += glyphOffsets[fontId][glyphGroup][0];
				posY += glyphOffsets[fontId][glyphGroup][1];

				// Accent glyph 85 gets an extra per-font nudge on top of the group offset.
				if (fontId == 0) {
					if (code == 85) {
						posY--;
					}
				} else if (fontId == 1) {
					if (code == 85) {
						posX++;
						posY -= 3;
					}
				}
			}

			// Glyphs at or past x 352 are not drawn but still advance the pen.
			if (posX < 352) {
				glyph = code & 255;
				if ((flags & 8) != 0) {
					shiftY = glyphMetrics[fontId][glyph][4] - glyphBaseline[fontId];
				} else if ((flags & 16) != 0) {
					shiftY = glyphMetrics[fontId][glyph][4] - (glyphHeight[fontId] >> 1);
				} else {
					shiftY = glyphMetrics[fontId][glyph][4];
				}
				g.setClip(posX, posY + shiftY, glyphMetrics[fontId][glyph][1], glyphMetrics[fontId][glyph][3]);
				graphics.drawImage(
					(Image)imageCache[spriteDrawTable[fontSheetIds[fontId]][0]][frame],
					posX - glyphMetrics[fontId][glyph][0],
					posY - glyphMetrics[fontId][glyph][2] + shiftY,
					20);
			}

			// A code above 255 carries an accent in its high byte.
			if(code <= 255) {
				if (accentPending) {
					accentPending = false;
					posX = afterAccentX; posY = afterAccentY;
				} else posX += glyphMetrics[fontId][glyph][1] + letterSpacing;
				i++;
			} else {
				accentPending = true;
				afterAccentX = posX + glyphMetrics[fontId][glyph][1] + letterSpacing;
				afterAccentY = posY;
				code >>= 8;
			}
		}
		g.setClip(0, 0, 352, 416);
		graphics = previousGraphics;
	}

	// accented letters return the accent glyph in the high byte and the base letter in the low byte
	private static int charToGlyphCode(int character) {
		int code;
		if (character >= 65 && character <= 90) {
			code = character - 65;
		} else if (character >= 97 && character <= 122) {
			code = (character - 97) + 26;
		} else if (character >= 48 && character <= 57) {
			code = (character - 48) + 52;
		} else if (character >= 192 && character <= 196) {
			glyphGroup = 0;
			return (((character - 192) + 0x53) << 8) | 0;
		} else if (character >= 200 && character <= 202) {
			glyphGroup = 1;
			return (((character - 200) + 0x53) << 8) | 0x4;
		} else if (character == 203) {
			glyphGroup = 1;
			return 0x5704;
		} else if (character >= 204 && character <= 206) {
			glyphGroup = 2;
			return (((character - 204) + 0x53) << 8) | 0x8;
		} else if (character == 207) {
			glyphGroup = 2;
			return 0x5708;
		} else if (character >= 210 && character <= 214) {
			glyphGroup = 3;
			return (((character - 210) + 0x53) << 8) | 0xe;
		} else if (character >= 217 && character <= 219) {
			glyphGroup = 4;
			return (((character - 217) + 0x53) << 8) | 0x14;
		} else if (character == 220) {
			glyphGroup = 4;
			return 0x5714;
		} else if (character >= 224 && character <= 228) {
			glyphGroup = 5;
			return (((character - 224) + 0x53) << 8) | 0x1a;
		} else if (character >= 232 && character <= 234) {
			glyphGroup = 6;
			return (((character - 232) + 0x53) << 8) | 0x1e;
		} else if (character == 235) {
			glyphGroup = 6;
			return 0x571e;
		} else if (character >= 236 && character <= 238) {
			glyphGroup = 7;
			return (((character - 236) + 0x53) << 8) | 0x51;
		} else if (character == 239) {
			glyphGroup = 7;
			return 0x5751;
		} else if (character >= 242 && character <= 246) {
			glyphGroup = 8;
			return (((character - 242) + 0x53) << 8) | 0x28;
		} else if (character >= 249 && character <= 251) {
			glyphGroup = 9;
			return (((character - 249) + 0x53) << 8) | 0x2e;
		} else if (character == 252) {
			glyphGroup = 9;
			return 0x572e;
		} else switch(character) {
		case ',': code = 0x48; break;
		case '.': code = 0x47; break;
		case '!': code = 0x43; break;
		case '\'': code = 0x58; break;
		case '(': code = 0x45; break;
		case ')': code = 0x46; break;
		case '-': code = 0x50; break;
		case '?': code = 0x4c; break;
		case '\"': code = 0x44; break;
		case '_': code = 0x4d; break;
		case '/': code = 0x49; break;
		case ':': code = 0x4a; break;
		case ';': code = 0x4b; break;
		case '+': code = 0x52; break;
		case '\u00d1': code = 0x3e; break;
		case '\u00f1': code = 0x3f; break;
		case '\u00c7': code = 0x40; break;
		case '\u00e7': code = 0x41; break;
		case '\u00df': code = 0x42; break;
		case '\u00bf': code = 0x4f; break;
		case '\u00a1': code = 0x4e; break;
		case '`': code = 0x53; break;
		case '\u00b4': code = 0x54; break;
		case '^': code = 0x55; break;
		case '~': code = 0x56; break;
		case '\u00a8': code = 0x57; break;
		case '\u00b9': code = 0x59; break;
		case '\u00b0': code = 0x5a; break;
		case '*': code = 0x5b; break;
		case '#': code = 0x5c; break;
		default: code = 0x5d;
		}
		return code;
	}
	
	/**
	 * Draws string-table paragraphs wrapped to wrapWidth pixels (glyphs get no letter spacing).
	 * Lines are lineYSpace pixels apart, or glyphHeight of font 0 apart when -1024 is passed.
	 * flags is passed on to drawText. A non-negative highlightIndex reveals text only up to that
	 * count and stops after the line it falls in.
	 */
	public static void drawWrappedText(Graphics g, int fontId, int[] textIds, int x, int y, int wrapWidth, int lineYSpace, int flags, int highlightIndex) {
		int lineY = y, lineOffset, line;
		textCharCount = 0;
		int ySpace = (lineYSpace != -1024) ? lineYSpace : glyphHeight[0];
	// Wraps again only when a different array object is passed; changing the contents of the same
	// array keeps the old lines.
	if (textIds != lastTextArray)
	wrapText(textIds, fontId, wrapWidth);
	lastTextArray = textIds;
	if (wrappedLines == null)
	return;
	for (line = 0; line < wrappedLines.length; line++) {
	if (wrappedLines[line] == null)
	break;
	// Each line adds its length minus one, e.g. lines of 6 and 5 characters give running totals 5
	// and 9; highlightIndex 7 falls in the second line with lineOffset 2, so that line's first
	// 5-1-2 = 2 characters are drawn.
	textCharCount += wrappedLines[line].length() - 1;
	if (highlightIndex < textCharCount && highlightIndex >= 0) {
	lineOffset = textCharCount - highlightIndex;
	String lineText = wrappedLines[line];
	drawText(g, fontId, lineText.substring(0, lineText.length() - 1 - lineOffset), x, lineY, 0, flags);
	break;
	}
	drawText(g, fontId, wrappedLines[line], x, lineY, 0, flags);
	lineY += ySpace;
	}
	}

	/**
	 * Fills wrappedLines with lines broken after spaces once the summed glyph width, without
	 * spacing, reaches maxWidth. Each paragraph starts a new line, and all lines must fit in the
	 * 26 slots. Stores and returns the line count.
	 */
	private static int wrapText(int[] textIds, int fontId, int maxWidth) {
	int charIndex = 0, breakPos = 0, lineStart = 0, paragraph = 0, width = 0, line = 0;
	for (int i = 0; i < wrappedLines.length; i++)
	wrappedLines[i] = null;
	while(paragraph < textIds.length) {
	String paraString = Main.texts[textIds[paragraph]];
	while(charIndex < paraString.length()) {
	int code;
	// A space reached while the line is still narrower than maxWidth becomes the latest break
	// point; breakPos is the index just past it.
	if ((paraString.charAt(charIndex) == ' ' || charIndex + 1 == paraString.length()) && width < maxWidth)
	breakPos = charIndex + 1;
	// Once the width reaches maxWidth, the next space emits the line up to the last break point,
	// keeping its trailing space; width restarts at the width of the characters carried over to
	// the next line.
	if (paraString.charAt(charIndex) == ' ' && width >= maxWidth || charIndex + 1 == paraString.length()) {
	wrappedLines[line] = paraString.substring(lineStart, breakPos);
	width = 0;
	for (int i = breakPos; i < charIndex; i++) {
	code = charToGlyphCode(paraString.charAt(i)) & 255;
	width += glyphMetrics[fontId][code][1];
	}
	line++;
	lineStart = breakPos;
	breakPos = charIndex + 1;
	}
	if (charIndex < paraString.length()) {
	code = charToGlyphCode(paraString.charAt(charIndex)) & 255;
	width += glyphMetrics[fontId][code][1];
	}
	charIndex++;
	// Whatever remains after the last break becomes the paragraph's final line.
	if (charIndex >= paraString.length())
	if (lineStart < charIndex) {
	wrappedLines[line] = paraString.substring(lineStart, charIndex);
	line++;
	}
	}
	paragraph++;
	charIndex = breakPos = lineStart = width = 0;
	}
	lineCount = (byte)line;
	return lineCount;
	}

	/**
	 * Takes the next free slot from activeSlots and fills it; requests are dropped once 254
	 * particles are live.
	 */
	public static void addParticle(int startX, int startY, byte initialVelX, byte initialVelY, byte accelerationX, byte accelerationY, byte width, byte height, byte lifeTime, int color) {
	if (activeCount + 1 >= 255)
	return;
	char index = activeSlots[activeCount];
	particleAge[index] = 0;
	particleLifetime[index] = lifeTime;
	particleX[index] = startX;
	particleY[index] = startY;
	particleVelX[index] = initialVelX;
	particleVelY[index] = initialVelY;
	particleAccelX[index] = accelerationX;
	particleAccelY[index] = accelerationY;
	particleWidth[index] = width;
	particleHeight[index] = height;
	particleColor[index] = color;
	activeCount++;
	}

	/**
	 * Draws every live particle, then ages and moves it. Mode 0 draws plain rectangles. Mode 1
	 * darkens particles on even rows and widens odd-positioned ones by a pixel. Mode 2 shifts x
	 * left by RaceMode.camX >> 4.
	 */
	public static void drawParticles(Graphics g, int mode) {
	int i = 0;
	while (i < activeCount) {
	char index = activeSlots[i];
	g.setColor(particleColor[index]);
	// Darkening subtracts 50 from each colour channel, clamped at 0.
	if (mode == 1 && particleY[index] % 2 == 0)
	g.setColor(Math.max(0, (particleColor[index] >> 16 & 255) - 50), Math.max(0, (particleColor[index] >> 8 & 255) - 50), Math.max(0, (particleColor[index] & 255) - 50));
	if (mode == 0) {
	g.fillRect(particleX[index], particleY[index], particleWidth[index], particleHeight[index]);
	} else if (mode == 1) {
	g.fillRect(particleX[index], particleY[index], particleWidth[index] + particleX[index] % 2, particleHeight[index] + particleY[index] % 2);
	} else if (mode == 2) {
	g.fillRect(particleX[index] - (RaceMode.camX >> 4), particleY[index], particleWidth[index], particleHeight[index]);
	}
	// expired: swap with the last active slot and process the swapped-in one next
	if (particleAge[index]++ > particleLifetime[index]) {
	activeSlots[i] = activeSlots[activeCount - 1];
	activeSlots[activeCount - 1] = index;
	activeCount--;
	continue;
	}
	// Velocity gains the acceleration first, then position moves by the new velocity, e.g.
	// velocity 2 with acceleration 1 moves the particle by 3; velocity is a byte, so it wraps
	// outside -128..127.
	particleX[index] += particleVelX[index] += particleAccelX[index];
	particleY[index] += particleVelY[index] += particleAccelY[index];
	i++;
	}
	}
}
