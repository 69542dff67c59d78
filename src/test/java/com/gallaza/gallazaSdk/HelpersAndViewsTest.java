/*
 * Checks two SDK helpers under Robolectric. SingleLiveEvent must hand a value only to observers
 * registered when it was set. The custom text view and button must take their underline from the
 * underline layout attribute until setCustomFont is called with false.
 */
package com.gallaza.gallazaSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Context;
import android.graphics.Paint;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;

import com.gallaza.gallazaSdk.helpers.SingleLiveEvent;
import com.gallaza.gallazaSdk.uicomponents.GallaZaButton;
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView;
import com.gallazaSdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersAndViewsTest {

    @Test
    public void singleLiveEventDeliversEachValueOnce() {
        // The owner marks its own registry RESUMED in an instance initializer, which runs after
        // the field initializer above. LiveData therefore treats both observers as active at once
        // and dispatches to them synchronously inside setValue.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);

            {
                registry.markState(Lifecycle.State.RESUMED);
            }

            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        SingleLiveEvent<String> event = new SingleLiveEvent<>();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        event.observe(owner, first::add);
        event.setValue("screen");
        // This observer is registered after the value was set. Plain LiveData would replay the
        // latest value to a new active observer, so the empty second list is what proves the
        // single delivery.
        event.observe(owner, second::add);

        assertEquals(List.of("screen"), first);
        assertTrue(second.isEmpty());
    }

    @Test
    public void underlineComesFromTheLayoutAttribute() {
        // Wraps the application in the SDK theme before views are built from the attribute sets.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.GallazaTheme);
        AttributeSet underlined = Robolectric.buildAttributeSet().addAttribute(R.attr.underline, "true").build();
        AttributeSet plain = Robolectric.buildAttributeSet().build();

        assertTrue((new GallaZaTextView(context, underlined).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertFalse((new GallaZaButton(context, plain).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertTrue((new GallaZaButton(context, underlined).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        GallaZaTextView text = new GallaZaTextView(context, underlined);
        // Passing false after construction is expected to drop the underline that the attribute
        // turned on, for both view types.
        text.setCustomFont(context, null, false);
        assertFalse((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        GallaZaButton button = new GallaZaButton(context, underlined);
        button.setCustomFont(context, null, false);
        assertFalse((button.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }
}
