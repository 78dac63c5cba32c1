/*
 * Holds a text with an x position and size; y starts at zero.
 */
package fenvalio.dropsession;

class LineXY {
	public int x;
	public int y;
	public int size;
	public String text;

	LineXY (String _text, int _x, int _size) {
		x = _x;
		size = _size;
		text = _text;
		y = 0;
	}
}
