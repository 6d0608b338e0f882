/*
 * Inflates the app's layouts under Robolectric and checks that every view id the code looks up is
 * present and is an instance of the class the code casts it to. Each layout goes through inflate
 * or inflateStub. When inflation fails because a class listed in NOT_BUILT_YET cannot be loaded,
 * notBuiltYet records the layout in sNotInflated and returns null so the caller skips it, and the
 * list is printed once after all tests; any other inflation failure is rethrown and fails the
 * test. Stubs are inflated only from a root already inflated, since the stub lives in that root's
 * tree.
 */
package com.motorola.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each layout that the code sets, inflates or stubs inflates, and holds each view that the code
 * looks up in it, of the class the code casts it to. Numeric layouts and ids are used as the code
 * uses them, so their pinned numbers are checked too.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Package prefixes joined to simple names to form the fully qualified names that Class.forName
     * and the class-name comparisons need.
     */
    private static final String W = "android.widget.";
    private static final String V = "com.motorola.messaging.view.";
    private static final String AW = "com.motorola.messaging.addressingwidget.";

    /**
     * App views that layouts use but that are not built yet (written by other areas, or left out
     * until what they use exists). A layout that needs one of them cannot be inflated until it is
     * built; such layouts are listed at the end of the run. Any other class that fails to load
     * fails the test.
     */
    private static final List<String> NOT_BUILT_YET = Arrays.asList(
            V + "ConversationHeaderView", V + "MessageListItem", V + "ContactTileView",
            V + "SlideListItemView", V + "LinkedTextView", V + "DropdownButton",
            V + "QuickContactDivot", V + "SlideView", AW + "AddressingWidget");

    private static final List<String> sNotInflated = new ArrayList<String>();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Passed as parent so the root's layout attributes are read against a FrameLayout, but never
     * attached to, because inflate passes false for attachToRoot.
     */
    private final FrameLayout mParent = new FrameLayout(mContext);

    @AfterClass
    public static void listLayoutsNotInflated() {
        // Prints only when at least one layout was skipped, so a run where everything inflates
        // prints nothing.
        if (!sNotInflated.isEmpty()) {
            System.out.println("LayoutsTest: not inflated (class not built yet): " + sNotInflated);
        }
    }

    /** Inflates a layout, or returns null when it needs an app view that is not built yet. */
    private View inflate(int layout, String name) {
        try {
            return LayoutInflater.from(mContext).inflate(layout, mParent, false);
        } catch (InflateException e) {
            return notBuiltYet(e, name);
        }
    }

    private View inflateStub(View root, int stubId, String name) {
        // find asserts that the stub id exists under root and is a ViewStub before the cast; root
        // must not be null.
        ViewStub stub = (ViewStub) find(root, stubId, "android.view.ViewStub");
        try {
            // ViewStub.inflate swaps the stub for the inflated layout in the stub's parent, so a
            // stub can be inflated only once and the stub itself leaves the tree.
            return stub.inflate();
        } catch (InflateException e) {
            return notBuiltYet(e, name);
        }
    }

    private static View notBuiltYet(InflateException e, String name) {
        // Walks the whole cause chain because the ClassNotFoundException arrives wrapped inside
        // the InflateException, and its message is the full class name. For example, SlideView
        // missing while inflating slideshow adds the entry "slideshow (" + V + "SlideView)" and
        // returns null.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException && NOT_BUILT_YET.contains(t.getMessage())) {
                sNotInflated.add(name + " (" + t.getMessage() + ")");
                return null;
            }
        }
        // Any other cause, including a missing class that is not in NOT_BUILT_YET, rethrows the
        // original exception so the test fails.
        throw e;
    }

    /** Finds a view as the code does and checks that the code's cast holds. */
    private static View find(View root, int id, String className) {
        View view = root.findViewById(id);
        // The id is printed in hex, such as 0x7f09001a, so it can be matched to the hex literals
        // used in the checks.
        assertNotNull("no view 0x" + Integer.toHexString(id), view);
        try {
            // isInstance accepts subclasses, matching what the code's cast allows; loading by name
            // means app classes need no import here.
            assertTrue(view.getClass().getName() + " is not a " + className,
                    Class.forName(className).isInstance(view));
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded at all is a failure here, unlike during
            // inflation.
            fail(className + " not found");
        }
        return view;
    }

    /** Checks views given as id, class name, id, class name, and so on. */
    private static void check(View root, Object... idsAndClasses) {
        // Steps by two over id and class pairs; an odd count makes the last id read past the end
        // and throw.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            find(root, (Integer) idsAndClasses[i], (String) idsAndClasses[i + 1]);
        }
    }

    private void checkLayout(int layout, String name, Object... idsAndClasses) {
        View root = inflate(layout, name);
        // A null root means notBuiltYet already recorded the layout, so its views are not checked.
        if (root != null) {
            check(root, idsAndClasses);
        }
    }

    @Test
    public void screensHoldTheViewsTheirActivitiesLookUp() {
        checkLayout(R.layout.activity_contactsgrid, "activity_contactsgrid",
                R.id.grid, W + "GridView");
        checkLayout(R.layout.conversation_list_screen, "conversation_list_screen",
                android.R.id.list, W + "ListView", android.R.id.empty, W + "TextView");
        checkLayout(R.layout.conversations_search, "conversations_search",
                R.id.query_text, W + "EditText", R.id.result_text, W + "TextView",
                R.id.search_btn, W + "Button", R.id.results_summary_listview, W + "ListView");
        checkLayout(R.layout.list_contacts_activity, "list_contacts_activity",
                android.R.id.list, W + "ListView");
        checkLayout(R.layout.sim_list, "sim_list",
                R.id.messages, W + "ListView", R.id.empty_message, W + "TextView");
        // SlideView is in NOT_BUILT_YET, so while it cannot be loaded this layout is only listed,
        // not checked.
        checkLayout(R.layout.slideshow, "slideshow", R.id.slide_view, V + "SlideView");
        checkLayout(R.layout.slideshow_edit_screen, "slideshow_edit_screen",
                android.R.id.list, W + "ListView");
        checkLayout(R.layout.slideshow_media_list, "slideshow_media_list",
                android.R.id.list, W + "ListView");
        // AttachmentListActivity: list, Done and Cancel.
        checkLayout(0x7f030002, "attachment_list_activity", android.R.id.list, W + "ListView",
                0x7f090008, W + "Button", 0x7f090009, W + "Button");
    }

    @Test
    public void composerWindowAndItsStubsHoldTheViewsTheComposerLooksUp() {
        // The window must inflate, since the checks below use it directly and its stubs are
        // inflated from it.
        View window = inflate(R.layout.message_activity, "message_activity");
        check(window, android.R.id.list, W + "ListView", 0x7f09001a, "android.view.View",
                0x7f090021, W + "EditText", 0x7f090024, W + "TextView",
                0x7f090022, W + "Button", R.id.recipients_editor_holder, "android.view.View");
        // The attachment manager and the editor layout search the bottom panel.
        View bottomPanel = window.findViewById(0x7f09001a);
        // The editor layout becomes the root for the next three lookups, so each of those views
        // must sit inside it.
        View editorLayout = find(bottomPanel, R.id.msg_editor, V + "MessageEditorLayout");
        check(editorLayout, R.id.scrollView, W + "ScrollView",
                R.id.editor_constraint, "android.view.View",
                R.id.attachments_editor, "android.view.View");
        // The info bar is looked up from the editor layout's parent, so it must be a sibling or
        // other descendant of that parent.
        assertNotNull(((View) editorLayout.getParent())
                .findViewById(R.id.side_new_message_info_bar));

        View subject = inflateStub(window, 0x7f090019, "subject stub");
        check(subject, 0x7f090025, W + "LinearLayout");
        // Looked up from the window, not the inflated subject, since the inflated view now sits in
        // the window's tree where the stub was.
        find(window, 0x7f090026, W + "EditText");

        View warning = inflateStub(window, 0x7f09001b, "warning bar stub");
        // The warning bar is a descendant of the inflated view, and its text and icon are checked
        // inside the bar.
        View warningBar = find(warning, 0x7f090098, V + "WarningBar");
        check(warningBar, R.id.warning_text, W + "TextView", R.id.warning_icon, W + "ImageView");

        // This stub sits in the bottom panel, so it is found from there.
        View attachment = inflateStub(bottomPanel, R.id.attachment_view_stub, "attachment stub");
        check(attachment, R.id.attachment_view, "android.view.View");
        // The attachment view is fetched again so its own children are checked with it as root.
        View attachmentView = attachment.findViewById(R.id.attachment_view);
        check(attachmentView, R.id.remove_attachment_button, W + "Button",
                R.id.loading_att_layout, V + "ProgressAttachmentButton",
                R.id.attachment_button, W + "ImageButton",
                R.id.attachment_progress_bar, W + "ProgressBar");

        View recipients = inflateStub(window, R.id.stub_recipients_editor, "recipients stub");
        // Skipped when null because the check expects AddressingWidget, a class in NOT_BUILT_YET.
        if (recipients != null) {
            check(recipients, R.id.recipients_editor, AW + "AddressingWidget");
        }
    }

    @Test
    public void messageRowsHoldTheViewsMessageListItemLooksUp() {
        // Received and sent rows are checked with the same ids and classes.
        for (int layout : new int[] {R.layout.message_list_item_recv,
                R.layout.message_list_item_send}) {
            // The resource entry name labels the layout if it is skipped.
            View row = inflate(layout, mContext.getResources().getResourceEntryName(layout));
            if (row == null) {
                continue;
            }
            // The first id can be the row root itself, since View.findViewById returns the view
            // itself when its own id matches.
            check(row, R.id.message_list_item, V + "MessageListItem",
                    R.id.from, W + "TextView", R.id.text_view, V + "LinkedTextView",
                    R.id.date_view, W + "TextView", R.id.protected_indicator, W + "ImageView",
                    R.id.group_type_indicator, W + "ImageView",
                    R.id.status_indicator, W + "ImageView", R.id.progress, W + "ProgressBar",
                    R.id.avatar, V + "QuickContactDivot", R.id.message_block, W + "LinearLayout");
            // The callback stub must inflate to exactly LinkedTextView; equals on the class name
            // rejects subclasses, unlike find.
            assertTrue(V + "LinkedTextView",
                    inflateStub(row, R.id.callback_stub, "callback stub").getClass().getName()
                            .equals(V + "LinkedTextView"));
            check(inflateStub(row, R.id.mms_view_stub, "mms stub"), R.id.mms_view, W + "ImageButton");
            // find returns the deferred layout so its buttons and label are checked inside it.
            View deferred = find(inflateStub(row, R.id.deferred_mms_stub, "deferred stub"),
                    R.id.deferred_layout, W + "LinearLayout");
            check(deferred, R.id.download_button, W + "Button", R.id.reject_button, W + "Button",
                    R.id.downloading_label, W + "TextView");
        }
    }

    @Test
    public void listItemsHoldTheViewsTheirAdaptersLookUp() {
        checkLayout(R.layout.buttons_listview_item, "buttons_listview_item",
                R.id.checkbox, W + "CheckBox", R.id.address, W + "TextView",
                R.id.addressType, W + "TextView");
        checkLayout(R.layout.contact_list_view, "contact_list_view",
                R.id.contact_name_id, W + "TextView", R.id.contact_address_id, W + "TextView",
                R.id.contact_avatar_id, W + "QuickContactBadge");
        checkLayout(R.layout.conversation_header_view, "conversation_header_view",
                R.id.conv_hdr_view, V + "ConversationHeaderView",
                R.id.conversation_from, W + "TextView", R.id.conversation_count, W + "TextView",
                R.id.conversation_last_message, W + "TextView",
                R.id.conversation_date, W + "TextView", R.id.draft_indicator, "android.view.View",
                R.id.error_indicator, "android.view.View", R.id.browser_message, W + "ImageView",
                R.id.contact_badge, W + "QuickContactBadge");
        checkLayout(R.layout.conversations_search_item, "conversations_search_item",
                R.id.conversation_address, W + "TextView",
                R.id.search_result_text, W + "TextView");
        checkLayout(R.layout.delivery_report_listview_item, "delivery_report_listview_item",
                R.id.recipient_name, W + "TextView", R.id.delivery_report_status, W + "TextView",
                R.id.delivery_report_status_icon, W + "ImageView");
        checkLayout(R.layout.griditem_contact, "griditem_contact",
                R.id.contact_name, W + "TextView", R.id.contact_address, W + "TextView",
                R.id.quick_contact_badge, W + "QuickContactBadge");
        // Inflated a second time because checkLayout discards the root; assertEquals on the name
        // requires ContactTileView itself, not a subclass.
        View griditem = inflate(R.layout.griditem_contact, "griditem_contact");
        if (griditem != null) {
            assertEquals(V + "ContactTileView", griditem.getClass().getName());
        }
        checkLayout(R.layout.preferencelv_dialog_multichoice, "preferencelv_dialog_multichoice",
                R.id.text1, W + "TextView", R.id.summary, W + "TextView",
                R.id.rb_checkmark, W + "RadioButton");
        checkLayout(R.layout.sim_message_list_item, "sim_message_list_item",
                R.id.text_view, W + "TextView", R.id.date_view, W + "TextView");
        // The root must be exactly SlideListItemView before its children are checked.
        View slide = inflate(R.layout.slide_list_item, "slide_list_item");
        if (slide != null) {
            assertEquals(V + "SlideListItemView", slide.getClass().getName());
            check(slide, R.id.text_preview, W + "TextView", R.id.slide_image_video, W + "ImageView",
                    R.id.slide_sound_icon, W + "ImageView", R.id.slide_number_text, W + "TextView");
        }
        checkLayout(R.layout.slideshow_media_list_item, "slideshow_media_list_item",
                R.id.media_icon, W + "ImageView", R.id.media_name, W + "TextView",
                R.id.media_size, W + "TextView");
        checkLayout(R.layout.smiley_list_item, "smiley_list_item", R.id.smiley, W + "ImageView");
        // AttachmentListActivity's row: name, icon, remove button.
        checkLayout(0x7f030003, "attachment_list_item", 0x7f090001, W + "TextView",
                0x7f090000, W + "ImageView", 0x7f09000a, W + "ImageButton");
    }

    @Test
    public void dialogBodiesAndActionBarViewsHoldWhatTheirBuildersLookUp() {
        // The composer finds the box as 0x7f090014, the slideshow editor as R.id.checkbox.
        checkLayout(R.layout.auto_download_confirmation_dialog_layout,
                "auto_download_confirmation_dialog_layout",
                R.id.message_details, W + "TextView", 0x7f090014, W + "CheckBox");
        // The composer's confirmation dialogs: text and check box.
        checkLayout(0x7f030010, "generic_checkbox_dialog",
                0x7f09003c, W + "TextView", 0x7f090014, W + "CheckBox");
        // The smiley picker.
        checkLayout(0x7f030011, "insert_smiley_dialog", android.R.id.list, W + "AbsListView");
        checkLayout(0x7f030017, "multi_select_list_button_bar",
                R.id.selection_dropdownButton, V + "DropdownButton");
        checkLayout(R.layout.conversation_list_multi_select_actionbar,
                "conversation_list_multi_select_actionbar",
                R.id.selectionButton, V + "DropdownButton");
        checkLayout(R.layout.dropdown_custom_view, "dropdown_custom_view",
                R.id.select_button, V + "DropdownButton");
        checkLayout(R.layout.custom_action_bar_done, "custom_action_bar_done",
                R.id.done, "android.view.View");
        View titles = inflate(R.layout.bubble_action_bar_titles, "bubble_action_bar_titles");
        // instanceof is false for null, so a layout skipped by notBuiltYet fails here rather than
        // being listed.
        assertTrue(titles instanceof LinearLayout);
        check(titles, R.id.title, W + "TextView", R.id.subtitle, W + "TextView");

        // IdentityBadge inflates badge into itself.
        LinearLayout badge = new LinearLayout(mContext);
        // With attachToRoot true the layout's children are added to badge, so badge is the root
        // searched below.
        LayoutInflater.from(mContext).inflate(R.layout.badge, badge, true);
        check(badge, R.id.badge_photo, W + "QuickContactBadge",
                R.id.badge_primary, W + "TextView", R.id.badge_secondary, W + "TextView");
    }

    @Test
    public void drawablesAndAnimationsLoadAsTheCodeUsesThem() {
        Resources res = mContext.getResources();
        for (int id : new int[] {R.drawable.drm_red_chip_video, R.drawable.drm_red_chip_image,
                R.drawable.drm_red_chip_audio, R.drawable.ic_details_play_music,
                R.drawable.missing_thumbnail_picture, R.drawable.missing_thumbnail_video,
                R.drawable.drm_indicator_icon_unlocked, R.drawable.videovoverlay,
                R.drawable.ic_contact_picture, R.drawable.ic_default_contact_picture_xl,
                R.drawable.ic_sent_messages_contact_picture}) {
            // decodeResource returns null for a resource that is not a decodable bitmap, such as
            // an XML drawable, so each of these must be a bitmap.
            assertNotNull(res.getResourceEntryName(id), BitmapFactory.decodeResource(res, id));
        }
        // Shown through setImageResource or an ImageSpan: without a size they draw nothing.
        for (int id : new int[] {0x7f020058, 0x7f020074, 0x7f020070, 0x7f02006f, 0x7f020071,
                0x7f02005d, 0x7f020077, 0x7f020076, 0x7f02007f, 0x7f020081, 0x7f02007d,
                0x7f020080, 0x7f02007a, 0x7f02001e, 0x7f02003a, 0x7f02003b,
                R.drawable.message_red_flag, R.drawable.ic_message_delivered,
                R.drawable.ic_message_failed, R.drawable.ic_cloud,
                R.drawable.mms_green_stripe, R.drawable.mms_green_nostripe,
                R.drawable.actionbar_divider}) {
            // getResourceEntryName names the failing drawable and throws if the id is unknown;
            // getIntrinsicWidth is -1 for drawables without an intrinsic size.
            assertTrue(res.getResourceEntryName(id),
                    mContext.getDrawable(id).getIntrinsicWidth() > 0);
        }
        // MessageUtils.slideBottomPanel and ProgressAttachmentButton load these.
        for (int id : new int[] {R.anim.fade_in, R.anim.activity_transition_pushup_in,
                R.anim.activity_transition_pushup_out}) {
            // loadAnimation throws Resources.NotFoundException for an unknown id, so a missing
            // animation fails even before assertNotNull.
            assertNotNull(AnimationUtils.loadAnimation(mContext, id));
        }
    }
}
