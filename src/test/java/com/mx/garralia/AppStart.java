package com.mx.garralia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app against the stand-in servers, prints the texts on its screen and writes
 * target/screen.png: mvn -q test -Dtest=AppStart [-Dstart.url=mx://...]
 * (left out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MxBrowserActivity activity = AppDriver.start(System.getProperty("start.url"));
        for (String text : AppDriver.texts(activity)) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        AppDriver.screenshot(activity, png);
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
