/*
 * Robolectric tests of BrowseFileActivity, opened from MainActivity's media button, over JPEG
 * files written into the app's photo and video folders. save writes a file with a chosen modified
 * time so that the list order can be checked. names, tapRow and visibleList work on whichever
 * RecyclerView in the frame is visible, because the photo and video lists share one frame and only
 * one is shown at a time. The tests drive edit mode, selection, deletion and back presses, and
 * read the caption and the select-all image.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.fongool.activity.BrowseFileActivity;
import com.mitabex.fongool.activity.MainActivity;
import com.mitabex.fongool.utils.AppUtils;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The media browser over the files the stream screen saves. */
public class MediaBrowserTest extends AppTest {
    /**
     * Set by openBrowser and read by every helper below, so each test must call openBrowser first.
     */
    private BrowseFileActivity browse;

    private static File save(String dir, String name, long modified) throws IOException {
        // The folder may not exist yet, so it is created before the file is written.
        new File(dir).mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), jpeg(64, 48));
        // The modified time sets the list order: 2000000 sorts IMG_2 above IMG_1 at 1000000.
        file.setLastModified(modified);
        return file;
    }

    private BrowseFileActivity openBrowser() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_media_btn).performClick();
        assertEquals(BrowseFileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        browse = start(BrowseFileActivity.class);
        run(100);
        return browse;
    }

    private String[] names() {
        RecyclerView list = visibleList();
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.item_browse_file_name)).getText().toString();
        }
        return names;
    }

    /**
     * Returns the first VISIBLE child of the frame, and fails the test when every list is hidden.
     */
    private RecyclerView visibleList() {
        ViewGroup frame = browse.findViewById(R.id.browse_file_select_frame_layout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) return (RecyclerView) frame.getChildAt(i);
        }
        throw new AssertionError("no list shown");
    }

    private void tapRow(int index) {
        visibleList().getChildAt(index).performClick();
        run(100);
    }

    private void tap(int id) {
        browse.findViewById(id).performClick();
        run(100);
    }

    private String caption() {
        return ((TextView) browse.findViewById(R.id.browse_file_center_tv)).getText().toString();
    }

    private int allSelectImage() {
        return shadowOf(((ImageView) browse.findViewById(R.id.browse_file_all_select_btn)).getDrawable()).getCreatedFromResId();
    }

    private void pressBack() {
        // A down and up pair is sent so the activity sees a complete back key press.
        browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(100);
    }

    @Test
    public void listsEditsSelectsAndDeletesTheSavedFiles() throws Exception {
        String photos = AppUtils.getPhotoPath(app);
        String videos = AppUtils.getVideoPath(app);
        File older = save(photos, "IMG_1.jpg", 1000000L);
        save(photos, "IMG_2.jpg", 2000000L);
        save(videos, "VID_1.mp4", 1000000L);
        openBrowser();
        // Newest first: IMG_2 at 2000000 comes before IMG_1.
        assertArrayEquals(new String[]{"IMG_2.jpg", "IMG_1.jpg"}, names());
        tap(R.id.browse_video_btn);
        assertArrayEquals(new String[]{"VID_1.mp4"}, names());
        tap(R.id.browse_photo_btn);

        tap(R.id.browse_file_edit_btn);
        assertEquals(View.VISIBLE, browse.findViewById(R.id.browse_file_edit_mode).getVisibility());
        // Row 1 is the older IMG_1, whose deletion is checked through the File kept in older.
        tapRow(1);
        assertEquals("1 of 2 selected", caption());
        tap(R.id.browse_file_delete_file_btn);
        assertFalse(older.exists());
        assertArrayEquals(new String[]{"IMG_2.jpg"}, names());
        // After the delete, the caption counts against the one remaining file.
        assertEquals("0 of 1 selected", caption());

        // The first back press only leaves edit mode; the second finishes the screen.
        pressBack();
        assertEquals(View.GONE, browse.findViewById(R.id.browse_file_edit_mode).getVisibility());
        assertFalse(browse.isFinishing());
        pressBack();
        assertTrue(browse.isFinishing());
    }

    @Test
    public void selectAllFollowsTheButtonAndTheRowsTaps() throws Exception {
        String photos = AppUtils.getPhotoPath(app);
        save(photos, "IMG_1.jpg", 1000000L);
        save(photos, "IMG_2.jpg", 2000000L);
        openBrowser();
        tap(R.id.browse_file_edit_btn);
        tap(R.id.browse_file_all_select_btn);
        assertEquals("2 of 2 selected", caption());
        // The yellow image marks every row as selected. Unticking one row reverts it and ticking
        // that row again restores it, so the image follows the rows as well as the button.
        assertEquals(R.drawable.drawable_all_select_yellow, allSelectImage());
        tapRow(0);
        assertEquals("1 of 2 selected", caption());
        assertEquals(R.drawable.drawable_all_select, allSelectImage());
        tapRow(0);
        assertEquals(R.drawable.drawable_all_select_yellow, allSelectImage());

        // A count that can't be is not shown.
        browse.sendBroadcast(new Intent("com.mitabex.fonggool_file_update_title")
                .putExtra("select_item_list_size", 5).putExtra("file_info_list_size", 3));
        run(100);
        // A claim of 5 selected out of 3 exceeds the total, so the earlier 2 of 2 stays.
        assertEquals("2 of 2 selected", caption());
    }
}
