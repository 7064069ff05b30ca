package com.dordalio.songs.ikhits;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part in showing a managed dialog: Android calls onPrepareDialog each time showDialog
 * shows one, Robolectric's ShadowActivity only when it creates it. Registered in
 * robolectric.properties for the start and the tests alike.
 */
@Implements(Activity.class)
public class ShadowPreparingActivity extends ShadowActivity
{
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        Dialog kept = getDialogById(id);
        if (kept != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, kept),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
