/*
 * Runs the app the way a phone's launcher and widget host would. It resolves the launch intent,
 * reads the configure activity from the Battery provider's metadata, binds a widget id, saves the
 * configuration and updates the widget. Each stage is written with save, so the images depend on
 * the fixed qualifiers and on the 64% discharging battery sent first. Activity classes are loaded
 * by name from the intents, so the manifest and the provider XML decide which screens appear.
 */
package com.beldaro.battery;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as a phone would: the battery, the launcher and a widget host play
 * their parts, and each screen is written as a PNG to target/screens/. Run it by name:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {
    /**
     * Namespace of the android: attributes read from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        Context app = Device.app();
        Device.battery(64, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        // The launcher starts the app's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component decides which activity is built.
        Activity main = Robolectric.buildActivity(activityClass(launch.getComponent().getClassName()), launch).setup().get();
        save(Device.draw(main.getWindow().getDecorView()), "main.png");

        // The widget host binds a widget id with its size, opens the configure screen that the
        // provider info names, and updates the widget once that is saved.
        ComponentName provider = new ComponentName(app, Battery.class);
        XmlResourceParser info = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.getName() == null || !info.getName().equals("appwidget-provider")) info.next();
        // Size options from 110 to 160 dp in each direction.
        int id = Device.placeWidget(110, 160, 110, 160);
        // The configure class name comes from the provider's android:configure attribute.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, info.getAttributeValue(ANDROID, "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity configureActivity = Robolectric.buildActivity(activityClass(configure.getComponent().getClassName()), configure).setup().get();
        save(Device.draw(configureActivity.getWindow().getDecorView()), "configure.png");
        ((MaterialToolbar) configureActivity.findViewById(R.id.configure_toolbar)).getMenu()
                .performIdentifierAction(R.id.configure_menu_save, 0);

        // The update comes after the save, so the widget is drawn from the stored configuration.
        Device.updateWidgets(id);
        save(Device.widgetRing(id), "widget.png");
    }

    /**
     * Class.forName returns Class<?>, so the cast is unchecked and a non-Activity class would only
     * fail when it is built.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // The path is relative to the working directory, and mkdirs does nothing harmful when the
        // directory exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the file even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + new File(dir, name).getAbsolutePath());
    }
}
