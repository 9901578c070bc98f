/*
 * Checks the manifest wiring of ljshell. Starting it must set thisPage, the launcher intent must
 * resolve to it, and each custom permission the app defines must also be declared.
 */
package com.lj.ljshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LjshellTest {

    @Test
    public void launcherStartsLjshell() {
        ljshell page = Robolectric.buildActivity(ljshell.class).setup().get();
        assertSame(page, ljshell.thisPage);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(page.getPackageName());
        ResolveInfo info = page.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(ljshell.class.getName(), info.activityInfo.name);
    }

    @Test
    public void everyPermissionNameIsDeclared() throws Exception {
        ljshell page = Robolectric.buildActivity(ljshell.class).setup().get();
        // These are the fields of the app's generated Manifest.permission class, and there must be
        // exactly 6. getPermissionInfo throws NameNotFoundException for any permission that is not
        // declared, which fails the test.
        Field[] names = Manifest.permission.class.getFields();
        assertEquals(6, names.length);
        for (Field name : names) {
            String permission = (String) name.get(null);
            assertEquals(permission, page.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA).name);
        }
    }
}
