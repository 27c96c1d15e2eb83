/*
 * Draws text with bitmap fonts read from a packed resource and falls back to the device system
 * font when the font id is 100. init reads one font into slot 0 of parallel static arrays:
 * heights, glyph strip images, cumulative x offsets, character-set strings and y offsets. Font ids
 * 101 and up map to these slots. For each character, findIndex stores the matching range in the
 * shared select field, the width is read from that range's offsets, and a clipped slice of its
 * strip image is drawn. drawText measures the string and, when it is wider than the limit, breaks
 * it into words and lines before drawing each line.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * System font used to measure, size and draw text when the font id is 100.
     */
    private static Font font = Font.getDefaultFont();

    /**
     * One strip image per character range, holding every glyph of that range side by side.
     */
    public static Image[][] images;
    /**
     * offsets[slot][range][k] is the x where glyph k starts in that range's strip; entry 0 is 0
     * and the last entry is the strip's full width, so glyph k spans offsets[k] to offsets[k+1].
     */
    public static int[][][] offsets;
    public static int[][] yOffs;
    /**
     * Character-set string per range, read by findIndex as a span, a span plus one extra
     * character, or a plain list.
     */
    public static String[][] prx;
    /**
     * Range index set by the latest findIndex call; getOffset and drawGlyphs read it, so a lookup
     * and the reads that follow it run inside the same lock on mutex.
     */
    private static int select = 0;
    private static Object mutex = new Object();
    private static int[] heights;
    
    /**
     * Divides the wrap width to get a character count, not pixels, used to chop a word too wide
     * for a line; a width of 166 gives chunks of 27 characters.
     */
    private static int splitDivisor = 6;

    static
    {
    	int check[] = new int[]{0, 2162464};
    }
    
    /**
     * The null check on images means only the first call loads anything, and only slot 0 (font id
     * 101) is filled; load errors are swallowed.
     */
    public static void init() {
        try {
            if (images == null) {
                heights = new int[3];
                yOffs = new int[3][];
                images = new Image[3][];
                offsets = new int[3][][];
                prx = new String[3][];
                
                loadFont("fontB", 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads in this order: height byte, range count, then per range a glyph count and that many
     * width bytes, then one UTF string per range, one y-offset byte per range, one int byte length
     * per range and finally the image bytes.
     */
    private static void loadFont(String fPath, int num) {
        DataInputStream is = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream(fPath));
        try {
            heights[num] = is.readByte();
            byte prLen = is.readByte();
            images[num] = new Image[prLen];
            offsets[num] = new int[prLen][];
            prx[num] = new String[prLen];
            yOffs[num] = new int[prLen];

            for (int i = 0; i < prLen; i++) {
                byte lenIm = is.readByte();
                // One extra entry so index 0 stays 0 and the running sums give each glyph's start.
                offsets[num][i] = new int[lenIm + 1];
                for (int j = 1; j <= lenIm; j++) {
                    offsets[num][i][j] = is.readByte();
                }
                // Widths 3, 5, 4 become 0, 3, 8, 12, so glyph 1 spans x 3 to 8 and is five pixels
                // wide.
                for (int j = 1; j <= lenIm; j++) {
                    offsets[num][i][j] += offsets[num][i][j - 1];
                }
                System.out.println("");
            }
            for (int i = 0; i < prLen; i++) {
                prx[num][i] = is.readUTF();
            }
            for (int i = 0; i < prLen; i++) {
                yOffs[num][i] = is.readByte();
            }

            // All lengths precede any image bytes, so they must be read before decoding starts.
            int[] lens = new int[prLen];
            for (int i = 0; i < prLen; i++) {
                lens[i] = is.readInt();
            }
            for (int i = 0; i < prLen; i++) {
                images[num][i] = readImage(is, lens[i]);
            }
            is.close();
		} catch (Exception e) {
		}
        System.gc();
	}
	/**
	 * Reads exactly len bytes; a block of 10 bytes or fewer yields null instead of an image, and a
	 * failed read is ignored.
	 */
	private static Image readImage(DataInputStream is, int len) {
        byte[] temp = new byte[len];
        try {
			is.readFully(temp);
		} catch (Exception e) {
		}
        if (len > 10) {
			return Image.createImage(temp, 0, len);
		}

		return null;
	}

	public static int getHeight(int num)
    {
        // 100 selects the system font, 101 and up the bitmap fonts
        if (num == 100)
            return font.getHeight();
        else
            return heights[num - 101];
    }

    /**
     * Sums glyph widths as offset differences; each character not found in the font counts 4
     * pixels, so two glyphs of 5 and 3 plus one unknown character give 12.
     */
    private static int stringWidth(String str, int num)
    {
        int len = 0;
        if (num == 100)
            return font.stringWidth(str);
        else
            num -= 101;
        int extra = 0;
        for (int i = 0; i < str.length(); i++)
        {
            // findIndex sets select and getOffset reads it, so both stay under one lock.
            synchronized (mutex)
            {
                int id = findIndex(str.charAt(i), num);
                if (id == -1)
                    extra += (4);
                else
                {
                    try
                    {
                        if(getOffset(num)[id + 1] - getOffset(num)[id] != 0)
                        len += getOffset(num)[id + 1] - getOffset(num)[id];
                    }
                    catch (Exception e){
                    }
                }
            }
        }
        len += extra;
        return len;
    }

    /**
     * Each line is drawn one font height below the previous one; the result is always 0.
     */
    private static int drawLines(Graphics g, String[] lines, int x, int y, int a, int num)
    {
        for (int i = 0; i < lines.length; i++)
        {
            drawGlyphs(g, lines[i], x, y + (i * getHeight(num)), a, num);
        }
        return 0;
    }

    /**
     * Draws on one line when the string fits width, otherwise as many wrapped lines as needed;
     * returns 0 either way.
     */
    public static int drawText(Graphics g, String str, int x, int y, int width, int a, int num)
    {
        if (fitsWidth(str, width, num))
        {
            drawGlyphs(g, str, x, y, a, num);
            return 0;
        }
        drawLines(g, wrapTextUnlimited(str, width, num), x, y, a, num);
        return 0;
    }

    private static boolean fitsWidth(String str, int width, int num)
    {
        if (stringWidth(str, num) <= width)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds lines word by word; numLines caps the count and -1 means no cap.
     */
    private static String[] wrapText(String str, int width, int numLines, int num)
    {
        int divWidth = width / splitDivisor;
        String[] words = splitWords(str);
        Vector lines = new Vector();
        String ln = words[0];
        int lnw = stringWidth(ln, num);
        int y = 0;
        // A single word that fits becomes the only line, and the loops below add nothing.
        if ((words.length == 1) && (lnw <= width))
        {
            lines.addElement(words[0]);
        }
        // A first word wider than width is chopped into chunks of divWidth characters until the
        // rest fits; a chunk holding "\r\n" ends the line just before the break.
        while (lnw > width)
        {
            String t = words[0].substring(y, Math.min(y + divWidth, words[0].length()));
            if (t.indexOf("\r\n") != -1)
            {
                lines.addElement(words[0].substring(y, words[0].indexOf("\r\n", y)));
                ln = words[0].substring(words[0].indexOf("\r\n", y));
                y += ln.indexOf("\r\n");
            }
            else
            {
                lines.addElement(t);
                ln = words[0].substring(Math.min(y + divWidth, words[0].length()));
                y += divWidth;
            }
            lnw = stringWidth(ln, num);
            if ((words.length == 1) && (lnw <= width))
            {
                lines.addElement(ln);
            }
        }
        for (int i = 1; i < words.length; i++)
        {
            // The extra 1 leaves room for the joining space; a word holding "\r\n" never joins the
            // current line, so it always starts a new one.
            if ((lnw + stringWidth(words[i], num) + 1) <= width && (words[i].indexOf("\r\n") < 0))
            {
                ln = ln + " " + words[i];
                lnw = stringWidth(ln, num);
            }
            else
            {
                lines.addElement(ln);
                ln = words[i];
                lnw = stringWidth(ln, num);
                y = 0;
                // A later word wider than width is chopped into chunks the same way.
                while (lnw > width)
                {
                    lines.addElement(words[i].substring(y, Math.min(y + divWidth, words[i].length())));
                    ln = words[i].substring(Math.min(y + divWidth, words[i].length()));
                    y += divWidth;
                    lnw = stringWidth(ln, num);
                }
            }
            // The pending line is only stored once the last word has been handled.
            if (i == (words.length - 1))
            {
                lines.addElement(ln);
            }
            if ((numLines != -1) && (lines.size() >= numLines))
            {
                break;
            }
        }
        String[] lArr = new String[lines.size()];
        lines.copyInto(lArr);
        return lArr;
    }

    private static String[] wrapTextUnlimited(String str, int width, int num)
    {
        return wrapText(str, width, -1, num);
    }

    /**
     * Trims, then cuts at each space; at a '\r' the word runs two characters further so it keeps
     * its line break, e.g. "ab\r\ncd ef" gives "ab\r\n", "cd", "ef". Two spaces in a row give an
     * empty word.
     */
    private static String[] splitWords(String str)
    {
        str = str.trim();
        Vector words = new Vector();
        int y = 0;
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) == ' ')
            {
                words.addElement(str.substring(y, i));
                y = i + 1;
            }
            if (str.charAt(i) == '\r')
            {
                words.addElement(str.substring(y, (i + 2)));
                y = i + 2;
            }
        }
        words.addElement(str.substring(y, str.length()));
        String[] wordArr = new String[words.size()];
        words.copyInto(wordArr);
        return wordArr;
    }

    /**
     * Always draws with font id 101.
     */
    public static void drawString(Graphics g, String str, int x, int y, int anchor)
    {
        drawGlyphs(g, str, x, y, anchor, 101);
    }

    private static void drawGlyphs(Graphics g1, String s, int x, int y, int a, int num)
    {
        if (num == 100)
        {
            // MIDP rejects VCENTER for text, so centered system text is anchored TOP|HCENTER.
            if (a == CMidlet.HCENTERVCENTER)
            {
                a = Graphics.TOP | Graphics.HCENTER;
            }
            int save = g1.getColor();
            // System text is drawn in white, and the caller's color is restored afterwards.
            g1.setColor(0x00FFFFFF);
            g1.drawString(s, x, y, a);
            g1.setColor(save);
            return;
        }
        else
            num -= 101;
        int h = heights[num];
        int prInd = 0;
        // Clip saved so it can be restored at the end and before a line break.
        int sh = g1.getClipHeight(), sw = g1.getClipWidth(), sx = g1.getClipX(), sy = g1.getClipY();
        
        // CENTERING
		if (a == CMidlet.HCENTERVCENTER)
        {
            // Centered text moves left by half its width and up by half the font height; RIGHTTOP
            // moves left by the full width.
            x -= stringWidth(s, num + 101) / 2;
            y -= h / 2;
        }
        
		if (a == CMidlet.RIGHTTOP)
        {
            x -= stringWidth(s, num + 101);
        }
        // Kept so text after a line break restarts at the first column.
        int beginX = x;
        
        for (int i = 0; i < s.length(); i++)
        {
            try
            {
                int rstart = 0;
                int rend = 0;
                int id;
                synchronized (mutex)
                {
                	
                    id = findIndex(s.charAt(i), num);
                    if (id != -1)
                    {
                        rend = getOffset(num)[id + 1];
                        rstart = getOffset(num)[id];
                    }
                    else
                    {
                        // A '\r' missing from the font skips the next character, restores the clip
                        // and draws the rest one line lower via drawString (font 101, same
                        // anchor), which ends this call.
                        if (s.charAt(i) == '\r')
                        {
                            i++;
                            g1.setClip(sx, sy, sw, sh);
                            drawString(g1, s.substring(i), beginX, y + (getHeight(num + 101)), a);
                            return;
                        }
                    }
                }
                
                // Clip box from the glyph's screen position, limited to the 176 by 208 screen;
                // flag turns false when the glyph starts at or past the right or bottom edge.
                int tx = x;
                int ty = y + yOffs[num][select];
                int tw = rend - rstart;
                int th = h;
                boolean flag = true;
                
                if (tx < 0)
			    {
			        tx = 0;
			    }
			    if (ty < 0)
			    {
			        ty = 0;
			    }
			    
			    if (tx + tw > CMidlet.SCREEN_W)
                {
                    if (tx < CMidlet.SCREEN_W)
                    {
                        tw = CMidlet.SCREEN_W - tx;
                    }
                    else
                    {
                        flag = false;
                    }
                }
                if (ty + th > CMidlet.SCREEN_H)
                {
                    if (ty < CMidlet.SCREEN_H)
                    {
                        th = CMidlet.SCREEN_H - ty;
                    }
                    else
                    {
                        flag = false;
                    }
                }
			    
                
                if ((s.charAt(i) != ' ') && (id != -1))
                {
                    g1.setClip(tx, ty, tw, th);
                    if (flag == true)
						{
                    // The whole strip is drawn shifted left by rstart so the glyph's first column
                    // lands at x; the clip shows only that glyph.
                    g1.drawImage(images[num][select],
                                 x - rstart,
                                 y + yOffs[num][select],
                                 Graphics.TOP | Graphics.LEFT);
						}
                    x += rend - rstart;
                }
                else if (s.charAt(i) == ' ')
                {
                    // Spaces advance 4 pixels and are never drawn; other characters missing from
                    // the font neither draw nor advance.
                    x += 4;
                }
                
            }
            catch (Exception e)
            {
            }
        }
        g1.setClip(sx, sy, sw, sh);
    }
    
    private static int[] getOffset(int num)
    {
        return offsets[num][select];
    }

    /**
     * Returns the glyph index in the first matching range and records that range in select, or -1.
     * A two-character spec is an inclusive span ("AZ" maps 'C' to 2); a three-character spec adds
     * one extra character mapped to the range's last glyph; any other spec maps a character to its
     * position in the string.
     */
    private static int findIndex(char c, int num)
    {
        for (int j = 0; j < offsets[num].length; j++)
        {
            if (prx[num][j].length() == 2)
            {
                if (prx[num][j].charAt(0) <= c && c <= prx[num][j].charAt(1))
                {
                    select = j;
                    return c - prx[num][j].charAt(0);
                }

            }
            else if (prx[num][j].length() == 3)
            {
                if (prx[num][j].charAt(0) <= c && c <= prx[num][j].charAt(1))
                {
                    select = j;
                    return c - prx[num][j].charAt(0);
                }
                if (prx[num][j].charAt(2) == c)
                {
                    select = j;
                    return offsets[num][j].length - 2;
                }
            }
            else if (prx[num][j].indexOf(c) != -1)
            {
                select = j;
                return prx[num][j].indexOf(c);
            }
        }
        return -1;
    }
}
