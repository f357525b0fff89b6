package clipboard;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CF_DIB clipboard data (a BITMAPINFOHEADER, masks or colour table, then bottom-up or top-down
 * rows padded to 4 bytes) to an image and back. Reads 8-bit (palette), 24-bit and 32-bit
 * (BI_RGB or BI_BITFIELDS) bitmaps; writes 32-bit BI_RGB.
 */
public final class DibConverter
{
	private static int int32(byte[] b, int o)
	{
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
	}

	private static int int16(byte[] b, int o)
	{
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
	}

	/** The image of the DIB, or null when it is not one of the kinds read. */
	public static Image readImage(InputStream in) throws IOException
	{
		byte[] b = new DataInputStream(in).readAllBytes();
		if (b.length < 40)
			return null;
		int headerSize = int32(b, 0);
		int width = int32(b, 4);
		int height = int32(b, 8);
		int bits = int16(b, 14);
		int compression = int32(b, 16);
		int colors = int32(b, 32);
		boolean bottomUp = height > 0;
		height = Math.abs(height);
		if (headerSize < 40 || width <= 0 || height == 0 || (compression != 0 && compression != 3) || (bits != 8 && bits != 24 && bits != 32))
			return null;
		int offset = headerSize;
		if (compression == 3 && headerSize == 40)
			offset += 12;
		int[] palette = null;
		if (bits == 8) {
			palette = new int[colors > 0 ? colors : 256];
			for (int i = 0; i < palette.length; i++)
				palette[i] = 0xff000000 | int32(b, offset + 4 * i);
			offset += 4 * palette.length;
		}
		int stride = (width * bits / 8 + 3) & ~3;
		if (offset + (long) stride * height > b.length)
			return null;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			int row = offset + (bottomUp ? height - 1 - y : y) * stride;
			for (int x = 0; x < width; x++) {
				int rgb;
				if (bits == 8)
					rgb = palette[b[row + x] & 0xff];
				else {
					int p = row + x * bits / 8;
					rgb = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16;
				}
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	/** A 32-bit bottom-up DIB of the image's width x height pixels. */
	public byte[] toDib(BufferedImage image, int width, int height)
	{
		int size = width * height * 4;
		byte[] dib = new byte[40 + size];
		int[] header = {40, width, height};
		for (int i = 0; i < 3; i++)
			putInt(dib, 4 * i, header[i]);
		dib[12] = 1; // planes
		dib[14] = 32; // bits per pixel
		putInt(dib, 20, size);
		int p = 40;
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < width; x++, p += 4)
				putInt(dib, p, image.getRGB(x, y));
		return dib;
	}

	private static void putInt(byte[] b, int o, int v)
	{
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >> 8);
		b[o + 2] = (byte) (v >> 16);
		b[o + 3] = (byte) (v >> 24);
	}
}
