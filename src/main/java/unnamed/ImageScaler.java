/*
 * Replaces each image larger than maxWidth by maxHeight with a scaled copy and keeps every other
 * file as it is, in list order. configure sets the limits. filterList then reads them while a
 * progress dialog shows the one-based count of the file in hand. The timer and dialog are closed
 * in finally, so they are also closed on the early null returns.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Scales the images larger than max_width x max_height into the temporary directory.
 */
public final class ImageScaler extends UploadController
{
	public int maxWidth = 800;
	public int maxHeight = 600;

	public void configure(Properties props)
	{
		super.configure(props);

		String width = props.getProperty("max_width");
		String height = props.getProperty("max_height");
		// A value that is not an integer makes parseInt throw NumberFormatException out of
		// configure.
		if (width != null)
			maxWidth = Integer.parseInt(width);
		if (height != null)
			maxHeight = Integer.parseInt(height);
	}

	/**
	 * @return null when a scaled copy can't be placed.
	 */
	public List filterList(List list)
	{
		List result = new ArrayList();

		message = Messages.getMessage("mess.scale");
		showDialog();
		fProgressTimer.start();

		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				File f = (File)list.get(i);
				progress = i + 1;

				String type = mimeMap.getContentTypeFor(f.getName());
				// ImageIO.read gives null for an image format it has no reader for, so such a file
				// is kept unscaled.
				BufferedImage image = type != null && type.startsWith("image/") ? ImageIO.read(f) : null;

				if (image != null && (image.getWidth() > maxWidth || image.getHeight() > maxHeight))
				{
					// aspect kept
					double scale = Math.min((double)maxWidth / image.getWidth(),
						(double)maxHeight / image.getHeight());
					// The smaller ratio fits both limits: 1600x900 under 800x600 gives min(0.5,
					// 0.67) = 0.5, so 800x450. max(1, ...) keeps a 10000x1 strip from getting a
					// zero height.
					int width = Math.max(1, (int)(image.getWidth() * scale));
					int height = Math.max(1, (int)(image.getHeight() * scale));

					BufferedImage scaled = new BufferedImage(width, height, image.getColorModel().hasAlpha() ?
						BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
					Graphics2D g = scaled.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.drawImage(image, 0, 0, width, height, null);
					g.dispose();

					File out = prepareFile(resolvePath(f.getAbsolutePath()));
					if (out == null)
						return null;

					// a format with no writer goes as it is
					if (ImageIO.write(scaled, extension(f.getName()), out))
						f = out;
				}

				result.add(f);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			fProgressTimer.stop();
			dialog.dispose();
		}

		return result;
	}
}
