/*
 * Supplies one shared BitmapFactory.Options that requests RGB_565 bitmaps and, where present,
 * switches on an extra boolean field found by reflection.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.lang.reflect.Field;

final class BitmapDecodeOptions extends BitmapFactory.Options
{

    private BitmapDecodeOptions()
    {
        super();
        // Sets an optional boolean field by reflection; ignored when unavailable.
        try
        {
            Field field = getClass().getField(new String(new byte[] {
                105, 110, 78, 97, 116, 105, 118, 101, 65, 108, 108, 111, 99
            }));
            field.setBoolean(this, true);
        }
        catch(Throwable throwable) { }
        inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Built once at class load; every caller shares this object.
     */
    static final BitmapFactory.Options OPTIONS = new BitmapDecodeOptions();

}
