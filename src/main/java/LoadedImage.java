/*
 * Holds one image loaded from a resource path, with its width and height, which stay 0 until a
 * load succeeds and after unload.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class LoadedImage
{
    public Image image = null;
    int width;
    int height;

    LoadedImage()
    {
        width = 0;
        height = 0;
    }

    /**
     * Returns 0 on success and -1 on IOException; a failed load leaves the earlier image and sizes
     * as they were.
     */
    public final int load(String path)
    {
        try
        {
            image = Image.createImage(path);
            width = image.getWidth();
            height = image.getHeight();
        }
        catch(IOException exception)
        {
            return -1;
        }
        return 0;
    }

    public final void unload()
    {
        image = null;
        width = 0;
        height = 0;
    }
}
