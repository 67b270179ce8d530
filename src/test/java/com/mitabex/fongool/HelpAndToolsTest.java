/*
 * Robolectric tests for the help screen's question list, InstructionSubFragment's image and
 * LogcatHelper's dump of this process's log lines into a Log-<digits>.log file in the app's
 * Documents folder. Each test starts its screen or helper, drives it with clicks or written input,
 * and checks what is shown or written. The logcat test writes its input into the file named by the
 * LOGCAT_LINES environment variable and expects that content to reach the dump.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.fongool.activity.InstructionActivity;
import com.mitabex.fongool.fragment.InstructionSubFragment;
import com.mitabex.fongool.utils.LogcatHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** The help screen, LogcatHelper and InstructionSubFragment. */
public class HelpAndToolsTest extends AppTest {

    @Test
    public void tappingAQuestionShowsItsAnswerAndTappingAgainHidesIt() {
        InstructionActivity help = start(InstructionActivity.class);
        RecyclerView list = help.findViewById(R.id.instructions_recycler_view);
        String[] questions = app.getResources().getStringArray(R.array.question_q_list);
        // The list starts with one row per question; an answer is not a row until its question is
        // opened.
        assertEquals(questions.length, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        run(100);
        // Opening the first question inserts its answer as one extra row right below it, so child
        // 1 is the answer and the count grows by one.
        assertEquals(questions.length + 1, list.getAdapter().getItemCount());
        assertEquals(app.getResources().getStringArray(R.array.question_a_list)[0],
                ((TextView) list.getChildAt(1).findViewById(R.id.item_answer_tv)).getText().toString());
        // Tapping the same question again removes the answer row, which brings the count back to
        // the question total.
        list.getChildAt(0).performClick();
        run(100);
        assertEquals(questions.length, list.getAdapter().getItemCount());
        help.findViewById(R.id.instructions_back_btn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void instructionSubFragmentShowsTheImageItIsGiven() {
        FragmentActivity activity = start(FragmentActivity.class);
        InstructionSubFragment fragment = new InstructionSubFragment();
        Bundle bundle = new Bundle();
        // The bundle is given before commitNow, so the image is already set when the fragment's
        // view is built.
        bundle.putInt("key_res_id", R.mipmap.icon_home_connect);
        fragment.setBundle(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ImageView image = fragment.getView().findViewById(R.id.iv_image);
        assertEquals(R.mipmap.icon_home_connect, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logcatHelperDumpsThisProcessesLinesUntilStopped() throws Exception {
        // Pid 4242 matches the pid column of the first line but not 5151 on the second, so only
        // the first line belongs to this process.
        ShadowProcess.setPid(4242);
        File lines = new File(System.getenv("LOGCAT_LINES"));
        Files.write(lines.toPath(), ("12-16 10:00:00.000  4242  4250 D FrameMessage: frame 1\n"
                + "12-16 10:00:00.100  5151  5160 D FrameMessage: another app\n").getBytes(StandardCharsets.UTF_8));
        LogcatHelper helper = LogcatHelper.getInstance(app);
        File documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        helper.start();
        // Calling start twice checks that it does not start a second dump; the final assert
        // expects the frame 1 line exactly once.
        helper.start();
        waitUntil("dump written", () -> dump(documents).contains("frame 1"));
        helper.stop();
        // Frame 2 is appended after stop, and the 1500 ms run gives any reader still running time
        // to copy it; the final equality then shows nothing after stop was written.
        Files.write(lines.toPath(), "12-16 10:00:01.000  4242  4250 D FrameMessage: frame 2\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        run(1500);
        assertEquals("12-16 10:00:00.000  4242  4250 D FrameMessage: frame 1\n", dump(documents));
    }

    private static String dump(File documents) {
        // Returns the text of the single Log-<digits>.log file, or an empty string when there is
        // none or more than one, so waitUntil keeps polling and a duplicate file fails the final
        // equality.
        File[] logs = documents.listFiles((dir, name) -> name.matches("Log-\\d+\\.log"));
        try {
            return logs == null || logs.length != 1 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
