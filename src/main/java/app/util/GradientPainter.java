package app.util;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for fading images and painting banded colour gradients.
 */
public class GradientPainter {
	/**索引*/
	private int index = -1;
	/**图片*/
	private Image image = null;
	/** x */
	private int left = 0;
	/** y */
	private int top = 0;
	/** 宽 */
	private int width = 0;
	/** 高 */
	private int height = 0;
	
	// 参数未被使用，各字段保持默认值
	public GradientPainter(Image image, int index, int left, int top, int width, int height) {
		
	}
	
	public GradientPainter() {
		
	}
	
	/**
	 * @param image a Image object. The source image for the fading effect.
	 * @param transparent a int. The alpha percentage applied to every pixel.
	 * @return
	 */
	public static Image fadeImage(Image image, int transparent) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());

		for (int i = 0; i < rgb.length; i++) {
			// The shift is unsigned, so alpha is in 0..255 even when the top bit is set.
			int alpha = (rgb[i] >>> 24);
			// transparent is a percentage; alpha 200 at 50 gives 100. Integer division rounds
			// down.
			alpha = (alpha * transparent) / 100;
			rgb[i] = (alpha << 24) | (rgb[i] & 0xFFFFFF);
		}

		// A new image is returned, and the source image is not changed.
		image = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(),
				true);

		return image;
	}
	
	/**
	 * 返回加载的image
	 * @param url 源地址
	 * @return
	 */
	public static Image loadImage(String url) {
		Image image = null;
		try {
			// Returns null when the resource can't be read, so callers must check.
			image = Image.createImage(url);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}
	
	/**
	 * 绘制渐变颜色
	 * @param graphics a Graphics object.
	 * @param startColor a int.渐变开始颜色
	 * @param endColor a int.渐变结束颜色
	 * @param x a int.渐变开始的x坐标
	 * @param y a int. 渐变开始的y坐标
	 * @param width a int. 渐变的宽度
	 * @param height a int. 渐变的高度
	 * @param type a int. 渐变的方式
	 */
	public static void drawGradient(Graphics graphics, int startColor,
			int endColor, int x, int y, int width, int height, int type) {
		int bandSize = 0;
		// If the low byte of type is zero, bands are sized from the width; otherwise from the
		// height.
		if ((type & 0x000000FF) == 0) {
			// Band thickness is the extent divided by the whole ARGB difference, and endColor must
			// differ from startColor or this divides by zero. For example, width 100 with a
			// difference of 50 gives bandSize 2 and bandCount 50.
			bandSize = width / (endColor - startColor);
			if (bandSize < 0) {
				bandSize *= -1;
			} else if (bandSize == 0) {
				bandSize = 1;
			}
		} else {
			bandSize = height / (endColor - startColor);
			if (bandSize < 0) {
				bandSize *= -1;
			} else if (bandSize == 0) {
				bandSize = 1;
			}
		}

		int bandCount = 0;
		if ((type & 0x000000FF) == 0) {
			bandCount = width / bandSize;
		} else {
			bandCount = height / bandSize;
		}

		int[] gradient = getGradient(startColor, endColor, bandCount);

		for (int i = 0; i < bandCount; i++) {
			graphics.setColor(gradient[i]);
			// 256 paints left to right, 4096 right to left, 1 bottom up, and anything else top
			// down.
			switch (type) {
			case 256:
				graphics.fillRect(x + i * bandSize, y, bandSize, height);
				break;
			case 1:
				graphics.fillRect(x, y + height - bandSize * (i + 1), width, bandSize);
				break;
			case 4096:
				graphics.fillRect(x + width - bandSize * (i + 1), y, bandSize, height);
				break;
			default:
				graphics.fillRect(x, y + bandSize * i, width, bandSize);
				break;
			}
		}
	}
	
	public final int getHeight() {
		return height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	public final int getWidth() {
		return width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getTop() {
		return top;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	public final int getLeft() {
		return left;
	}

	public final void setLeft(int left) {
		this.left = left;
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final Image getImage() {
		return image;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * 计算从startColor到endColor的ARGB渐变色数组
	 * @param startColor
	 * @param endColor
	 * @param steps 颜色个数
	 * @return steps为0时返回null
	 */
	private static int[] getGradient(int startColor, int endColor, int steps) {
		int[] gradient = null;
		if (steps == 0) {

		} else if (steps == 1) {
			gradient = new int[steps];
			gradient[0] = startColor;
		} else {
			int startA = startColor >>> 24;
			int startR = (startColor >>> 16) & 0xFF;
			int startG = (startColor >>> 8) & 0xFF;
			int startB = startColor & 0xFF;

			int endA = endColor >>> 24;
			int endR = (endColor >>> 16) & 0xFF;
			int endG = (endColor >>> 8) & 0xFF;
			int endB = endColor & 0xFF;

			// Channels are kept in 8.8 fixed point so fractional steps add up. For example, red 0
			// to 255 over 5 steps moves 16320/256 = 63.75 per step.
			int currentA = startA << 8;
			int currentR = startR << 8;
			int currentG = startG << 8;
			int currentB = startB << 8;

			int incrementA = ((endA - startA) << 8) / (steps - 1);
			int incrementR = ((endR - startR) << 8) / (steps - 1);
			int incrementG = ((endG - startG) << 8) / (steps - 1);
			int incrementB = ((endB - startB) << 8) / (steps - 1);

			gradient = new int[steps];
			gradient[0] = startColor;

			for (int i = 1; i < steps; i++) {
				currentA += incrementA;
				// The clamp keeps each channel at or below 255 after the shift back.
				if (currentA > 0x0000FF00) {
					currentA = 0x0000FF00;
				}

				currentR += incrementR;
				if (currentR > 0x0000FF00) {
					currentR = 0x0000FF00;
				}

				currentG += incrementG;
				if (currentG > 0x0000FF00) {
					currentG = 0x0000FF00;
				}

				currentB += incrementB;
				if (currentB > 0x0000FF00) {
					currentB = 0x0000FF00;
				}

				gradient[i] = ((currentA << 16) & 0xFF000000)
						| ((currentR << 8) & 0x00FF0000)
						| ((currentG) & 0x0000FF00) | (currentB >>> 8);
			}
		}

		return gradient;
	}

}
