/*
 * Draws a string in a fixed-width bitmap font. setText stores the string and its length, and draw
 * copies one 9x14 cell per character from a single strip image, skipping spaces.
 */
package cymeRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapText {
    public String text = "";
    public Image fontImage;
    public int length = 0;

    public BitmapText() {
		try {
			this.fontImage = GameData.fontImageHighlight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final void setText(String text) {
        this.text = text;
        this.length = text.length();
    }

    private int glyphIndex(int index) {
		// '!' (code 33) maps to cell 0, so cell n starts at x = 9n. For example, 'A' (65) gives
		// 32, which starts at x 288.
		return text.charAt(index) - 33;
	}
    public final void draw(Graphics g, int x, int y) {
        for (int i = 0; i < this.length; i++) {
            if (this.text.charAt(i) != ' ') {
                g.drawRegion(fontImage, 9 * glyphIndex(i), 0, 9, 14, 0, x + i * 9, y, 20);
            }
        }
    } // 按字符宽度（9px )裁剪字体图像，并逐字渲染到屏幕
}
