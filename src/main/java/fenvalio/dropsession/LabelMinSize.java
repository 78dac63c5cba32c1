/*
 * Label sized once for its longest expected text, so later shorter texts keep the same preferred
 * and minimum size.
 */
package fenvalio.dropsession;

import java.awt.Dimension;
import java.awt.Label;

class LabelMinSize 
	extends Label {
	String maxText;
	boolean sizeKnown = false;
	Dimension size;

	LabelMinSize (String max_text) {
		maxText = max_text;
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		// Measured on the first call only; later text or font changes never alter the cached size.
		if (!sizeKnown) {
			String tmpText = getText();
			setText (maxText);
			size = super.getPreferredSize();
			setText(tmpText);
			sizeKnown = true;
		}
		return size;
	}
}
