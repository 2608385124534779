/*
 * Stand-in server part (see StubServer): draws a registration code (digits) as a small PNG, with
 * seven-segment strokes so no fonts are needed.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Captcha {
    /** segments a..g lit for 0..9 */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static byte[] png(String digits) {
        int w = 8 + digits.length() * 14;
        BufferedImage img = new BufferedImage(w, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF0F0E0));
        g.fillRect(0, 0, w, 24);
        g.setColor(new Color(0x203060));
        for (int i = 0; i < digits.length(); i++) {
            int s = SEGMENTS[digits.charAt(i) - '0'];
            int x = 5 + i * 14;
            int y = 3;
            if ((s & 0x01) != 0) g.fillRect(x + 1, y, 8, 2);          // a
            if ((s & 0x02) != 0) g.fillRect(x + 8, y + 1, 2, 8);      // b
            if ((s & 0x04) != 0) g.fillRect(x + 8, y + 10, 2, 8);     // c
            if ((s & 0x08) != 0) g.fillRect(x + 1, y + 16, 8, 2);     // d
            if ((s & 0x10) != 0) g.fillRect(x, y + 10, 2, 8);         // e
            if ((s & 0x20) != 0) g.fillRect(x, y + 1, 2, 8);          // f
            if ((s & 0x40) != 0) g.fillRect(x + 1, y + 8, 8, 2);      // g
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
