/*
 * Loads images by resource name into a shared cache, can undo a repeating four-byte XOR on a
 * resource before decoding it, and offers drawing helpers and a bounded random number. getImage
 * goes through loadImage, which checks imageCache first; on a miss it either decodes the XOR form,
 * falling back to a plain load, or loads plainly. When the caller does not choose the form, the
 * config's touchEnabled flag picks it. The config's soundOn flag decides whether the drawing
 * helpers clip or call drawImage or drawRegion.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	public static Random random = new Random();
	public final static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public final static Font plainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Hashtable imageCache;

	/**
	 * Result of the latest loadImage call, shared by all callers.
	 */
	private static Image lastImage;

	public static int randomInRange(int min, int max) {
		if (min < 0 || max < 0 || min > max)
			new IllegalArgumentException();
		if (min == max)
			return min;
		// Takes the remainder of a random int by the range size and drops its sign: for 0 and 1
		// the remainder is -1, 0 or 1, giving 0 or 1.
		return Math.abs(random.nextInt() % ((max - min) + 1)) + min;
	}

	public static void drawImageRegion(Graphics g, Image image, int x_src,
			int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
		// With soundOn set, the region is drawn by clipping; otherwise drawRegion is used.
		if (GameConfig.getInstance().soundOn) {
			drawAnchored(g, image, x_dest, y_dest, width, height, x_src, y_src,
					anchor);
		} else {
			g.drawRegion(image, x_src, y_src, width, height, transform, x_dest,
					y_dest, anchor);
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (GameConfig.getInstance().soundOn) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y,
					anchor);
		}
	}

	private static void drawAnchored(Graphics g, Image img, int x, int y,
			int w, int h, int imgX, int imgY, int anchor) {
		// The caller's clip is saved so it can be restored after the temporary clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The anchor is turned into a top-left corner: for HCENTER|TOP at x 100 with width 40 the
		// left edge becomes 80. Other anchors, such as TOP|LEFT, keep x and y.
		switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER:
			x -= w / 2;
			y -= h / 2;
			break;
		case Graphics.VCENTER | Graphics.LEFT:
			y -= h / 2;
			break;
		case Graphics.VCENTER | Graphics.RIGHT:
			x -= w;
			y -= h / 2;
			break;
		case Graphics.HCENTER | Graphics.TOP:
			x -= w / 2;
			break;
		case Graphics.TOP | Graphics.RIGHT:
			x -= w;
			break;
		case Graphics.HCENTER | Graphics.BOTTOM:
			x -= w / 2;
			y -= h;
			break;
		case Graphics.BOTTOM | Graphics.LEFT:
			y -= h;
			break;
		case Graphics.BOTTOM | Graphics.RIGHT:
			x -= w;
			y -= h;
			break;
		}
		// Clipping to the destination rectangle and shifting the whole image back by the source
		// corner shows only the w by h source region.
		g.setClip(x, y, w, h);
		g.drawImage(img, x - imgX, y - imgY, 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static byte[] readResource(String name) {
		InputStream is = name.getClass().getResourceAsStream(name);
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads one byte at a time until end of stream; a read error becomes a RuntimeException
		// that names the resource.
		while (true) {
			try {
				int num = is.read();
				if (num >= 0) {
					bos.write(num);
				} else {
					break;
				}
			} catch (IOException e) {
				throw new RuntimeException("[" + name + "]没找到"
						+ e.getMessage());
			}
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return bos.toByteArray();
	}

	private static Image loadImage(Hashtable cache, String key) {
		return loadImage(cache, key, GameConfig.getInstance().touchEnabled);
	}

	public static Image getImage(String key) {
		return loadImage(imageCache, key);
	}

	public static Image getImage(String key, boolean isEncrypted) {
		return loadImage(imageCache, key, isEncrypted);
	}

	private static Image loadImage(Hashtable cache, String key,
			boolean isEncrypted) {
		// A cache hit returns without touching the resource.
		lastImage = (Image) cache.get(key);
		if (lastImage == null) {
			if (isEncrypted) {
				lastImage = loadEncryptedImage(key);
				if (lastImage == null) {
					try {
						lastImage = Image.createImage(key);
					} catch (IOException e) {
						System.out.println("找不到文件[" + key + "]");
					}
				}
				// A null image is not cached (a Hashtable takes no null), so a missing one is
				// looked for again.
				if (lastImage != null) {
					cache.put(key, lastImage);
				}
			} else {
				try {
					// On the plain path a load failure is printed and null is returned.
					lastImage = Image.createImage(key);
					cache.put(key, lastImage);
				} catch (IOException e) {
					System.out.println("找不到文件[" + key + "]");
				}
			}
		}

		return lastImage;
	}

	// the first 4 bytes of the resource are the XOR key for the image data after them
	private static Image loadEncryptedImage(String key) {
		// A missing resource gives null. One under four bytes fails on the key copy.
		byte[] data = readResource(key);
		if (data == null) {
			return null;
		}
		byte[] password = new byte[4];
		System.arraycopy(data, 0, password, 0, password.length);
		xorDecrypt(data, 4, password);
		// Decodes only the bytes after the key, which was copied before the XOR ran.
		return Image.createImage(data, password.length,
				data.length - password.length);
	}

	private static void xorDecrypt(byte[] data, int offset, byte[] password) {
		// XORs each byte from offset on with password[i % 4]: with ten data bytes, two full blocks
		// cover the first eight, and the last two use password[0] and password[1].
		int dataLen = data.length - offset;
		int passwordLen = password.length;
		int blocks = dataLen / passwordLen;
		int rest = dataLen % passwordLen;
		for (int block = 0; block < blocks; block++) {
			for (int k = 0; k < passwordLen; k++) {
				data[offset + block * passwordLen + k] ^= password[k];
			}
		}

		if (rest > 0) {
			for (int k = 0; k < rest; k++) {
				data[offset + blocks * passwordLen + k] ^= password[k];
			}
		}
	}

	private static void clearTable(Hashtable table) {
		if (table != null) {
			table.clear();
		}
	}

	public static void clearCache() {
		// Emptied entries are loaded again on the next getImage call.
		clearTable(imageCache);
	}

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Starts with capacity 2 and grows as images are added.
		imageCache = new Hashtable(2);
		lastImage = null;
	}
}
