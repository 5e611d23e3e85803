package com.allaria.doss2014.bang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokeTest {
    @Test public void opens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        System.out.println("SIZE " + v.getWidth() + "x" + v.getHeight() + " main " + a.findViewById(R.id.mainView).getWidth()+"x"+a.findViewById(R.id.mainView).getHeight());
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        System.out.println("PIXEL " + Integer.toHexString(b.getPixel(100, 300)));
    }
}
