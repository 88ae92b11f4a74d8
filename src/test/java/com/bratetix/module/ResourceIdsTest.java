/*
 * Checks that each resource id the module keeps as a number names the resource it is meant to.
 * USED pairs each holder class with the field names it must have. The test reads each field
 * reflectively as a static int and asks the application's Resources for that id's entry name. The
 * name has to equal the field name, and the failure message gives the holder class.
 */
package com.bratetix.module;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module holds resource ids as numbers; each one the module uses must name its resource. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /**
     * Each row is a holder Class followed by a String[] of its field names. A resource newly used
     * by the module needs its field name added here to be checked.
     */
    private static final Object[][] USED = {
        {Layout.class, new String[]{"activity_call", "activity_cfp", "activity_comelit_memo_player"}},
        {Colors.class, new String[]{"green_floating", "grey_divider", "red_floating"}},
        {AnimResources.class, new String[]{"anim_left_in", "anim_left_out", "anim_right_in", "anim_right_out"}},
        {StringResources.class, new String[]{"call_end", "call_in", "call_not_selected", "call_notification_action_answer",
            "call_notification_action_end_call", "call_occupy", "call_out", "call_outgoing", "call_refused",
            "default_notification_content", "default_notification_title"}},
        {DrawableResources.class, new String[]{"call_busy", "call_diverted", "call_ended", "call_noanswer", "ic_call_end_red",
            "ic_call_end_white", "ic_call_green", "ic_call_white", "ic_mic_off_white", "ic_mic_white"}},
        {ViewIdResources.class, new String[]{"answerButton", "closeButton", "endCallImage", "endCallMessage", "endCallNotifLayout",
            "headerIcon", "headerMessage", "loadingSpinner", "micButton", "openDoorButton", "videoImageView",
            "videoStealButton", "videoSurfaceView"}},
    };

    @Test
    public void holderIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Object[] holder : USED) {
            Class<?> cls = (Class<?>) holder[0];
            for (String name : (String[]) holder[1]) {
                // getField finds public fields only, and getInt(null) requires the field to be
                // static. A missing field, or an id that names no resource, throws and fails the
                // test.
                assertEquals(cls.getSimpleName(), name, res.getResourceEntryName(cls.getField(name).getInt(null)));
            }
        }
    }
}
